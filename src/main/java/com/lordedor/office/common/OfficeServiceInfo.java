package com.lordedor.office.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides office service and plugin properties
 */
public class OfficeServiceInfo {
	final String TAG = "SofficeSolutionInfo";
	
	/**
	 * Solution name
	 */
	private String mSolutionName = null;
	
	/**
	 * List of extract documents
	 */
	private HashMap<Integer, ServiceInfo> mExtractServiceList = new HashMap<Integer, ServiceInfo>();

	/**
	 * List of export documents
	 */
	private HashMap<Integer, ServiceInfo> mExportServiceList = new HashMap<Integer, ServiceInfo>();

	/**
	 * Instance of the class
	 */
	private static OfficeServiceInfo mInstance = null;

	/**
	 * Gets the list of installed service
	 * 
	 * @param context Application Context
	 */
	private OfficeServiceInfo(Context context) {
		this(context, null);
	}

	/**
	 * Gets the list of installed service
	 * @param context Application Context
	 * @param solutionName The solution name you want to add, or null for all
	 */
	private OfficeServiceInfo(Context context, String solutionName) {
		prepare(context, solutionName);
	}

	
	/**
	 * Initializes the member variable
	 * @param solutionName the name of Framework
	 */
	protected OfficeServiceInfo(String solutionName) {
		// This constructor only records the name and scans nothing, so both service maps start
		// empty until prepare is called.
		mSolutionName = solutionName;
	}

	private String getName() {
		return mSolutionName;
	}

	/**
	 * Gets an instance of the class
	 * 
	 * @param context Application Context
	 * @return Instance of the class
	 */
	public static OfficeServiceInfo getInstance(Context context) {
		// This lazy creation is not synchronized, so two threads calling at once may build
		// separate instances. The Context is used only while the object is being built; a later
		// call with a different Context returns the cached instance unchanged.
		if (mInstance == null)
			mInstance = new OfficeServiceInfo(context);

		return mInstance;
	}

	/**
	 * Destroys the instance
	 */
	public void destory() {
		// This only clears the static reference. Holders of this object still see its maps, and
		// the next getInstance call scans the installed packages again.
		mInstance = null;
	}

	/**
	 * Returns whether it's empty
	 * 
	 * @return If there is something Install office service return false, if
	 *         there is no install office service return true
	 */
	public boolean isEmpty() {
		// Only the extract map is checked. An install that has export services but no extract
		// services still counts as empty.
		return mExtractServiceList == null || mExtractServiceList.isEmpty();
	}

	/**
	 * Gets the list of extract document Constants.*_EXTRACT_ACTION_LIST
	 * 
	 * @param context Application Context
	 * @param solutionName the name of Framework
	 */
	private void prepareExtractService(Context context, String solutionName) {
		final Intent intent = new Intent();
		PackageManager pm = context.getPackageManager();
		String docAction = null;
		ResolveInfo resolveinfo = null;
		String packageName = null;
		String label = null;
		int version = 0;
		boolean isHoffice = false;
		// A single NameNotFoundException from getPackageInfo ends both passes. Any services that
		// were not yet scanned are then never added, and the exception is not reported.
		try {
			for (int i = 0; i < Constants.SOFFICE_EXTRACT_ACTION_LIST.length; i++) {
				docAction = Constants.SOFFICE_EXTRACT_ACTION_LIST[i];
				intent.setAction(docAction);
				for (Iterator<?> iterator = (pm.queryIntentServices(intent, 0)).iterator(); iterator.hasNext(); ) {
					resolveinfo = (ResolveInfo) iterator.next();
					label = resolveinfo.serviceInfo.loadLabel(pm).toString();
					packageName = resolveinfo.serviceInfo.applicationInfo.packageName;
					version = pm.getPackageInfo(packageName, 0).versionCode;
					if (solutionName == null) {
						// With no name filter, mSolutionName ends up as the label of the last
						// service scanned, across both the extract and export passes.
						mSolutionName = label;
						addExtract(i, packageName, resolveinfo.serviceInfo.name,
								version, isHoffice == true ? 1 : 0);
					}else {
						// The label is compared with solutionName ignoring case. mSolutionName
						// then takes the installed label's spelling, not the caller's.
						if (solutionName.equalsIgnoreCase(label)) {
							mSolutionName = label;
							addExtract(i, packageName, resolveinfo.serviceInfo.name,
									version, isHoffice == true ? 1 : 0);
						}
					}
				}
			}
			// The second pass uses priority 1, so a service from HOFFICE_EXTRACT_ACTION_LIST
			// replaces a service from the first pass only if that slot was empty. The index i
			// serves as the document type in both passes, so matching indexes in the two action
			// lists point at the same document type.
			isHoffice = true;
			for (int i = 0; i < Constants.HOFFICE_EXTRACT_ACTION_LIST.length; i++) {
				docAction = Constants.HOFFICE_EXTRACT_ACTION_LIST[i];
				intent.setAction(docAction);
				for (Iterator<?> iterator = (pm.queryIntentServices(intent, 0)).iterator(); iterator.hasNext(); ) {
					resolveinfo = (ResolveInfo) iterator.next();				
					
					label = resolveinfo.serviceInfo.loadLabel(pm).toString();
					packageName = resolveinfo.serviceInfo.applicationInfo.packageName;
					version = pm.getPackageInfo(packageName, 0).versionCode;

					if (solutionName == null) {
						mSolutionName = label;
						addExtract(i, packageName, resolveinfo.serviceInfo.name,
								version, isHoffice == true ? 1 : 0);
					}else {
						if (solutionName.equalsIgnoreCase(label)) {
							mSolutionName = label;
							addExtract(i, packageName, resolveinfo.serviceInfo.name,
									version, isHoffice == true ? 1 : 0);
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {

		}
	}

	/**
	 * Gets the list of export document Constants.*_EXPORT_ACTION_LIST
	 * 
	 * @param context Application Context
	 * @param solutionName the name of Framework
	 */
	private void prepareExportService(Context context, String solutionName) {
		final Intent intent = new Intent();
		PackageManager pm = context.getPackageManager();
		String docAction = null;
		ResolveInfo resolveinfo = null;
		String packageName = null;
		String label = null;
		int version = 0;
		boolean isHoffice = false;
		// A single NameNotFoundException stops the whole export scan, not only the current
		// service. Entries added before it are kept.
		try {
			for (int i = 0; i < Constants.SOFFICE_EXPORT_ACTION_LIST.length; i++) {
				docAction = Constants.SOFFICE_EXPORT_ACTION_LIST[i];
				intent.setAction(docAction);
				for (Iterator<?> iterator = (pm.queryIntentServices(intent, 0)).iterator(); iterator.hasNext(); ) {
					resolveinfo = (ResolveInfo) iterator.next();
					label = resolveinfo.serviceInfo.loadLabel(pm).toString();
					packageName = resolveinfo.serviceInfo.applicationInfo.packageName;
					version = pm.getPackageInfo(packageName, 0).versionCode;
					if (solutionName == null) {
						mSolutionName = label;
						addExport(i, packageName, resolveinfo.serviceInfo.name,
								version, isHoffice == true ? 1 : 0);
					}else {
						if (solutionName.equalsIgnoreCase(label)) {
							mSolutionName = label;
							addExport(i, packageName, resolveinfo.serviceInfo.name,
									version, isHoffice == true ? 1 : 0);
						}
					}
				}
			}
			// The second pass uses priority 1, so a service from HOFFICE_EXPORT_ACTION_LIST fills
			// only document types that the SOFFICE list left empty. The array index is the
			// document type key in both passes.
			isHoffice = true;
			for (int i = 0; i < Constants.HOFFICE_EXPORT_ACTION_LIST.length; i++) {
				docAction = Constants.HOFFICE_EXPORT_ACTION_LIST[i];
				intent.setAction(docAction);
				for (Iterator<?> iterator = (pm.queryIntentServices(intent, 0)).iterator(); iterator.hasNext(); ) {
					resolveinfo = (ResolveInfo) iterator.next();				
					
					label = resolveinfo.serviceInfo.loadLabel(pm).toString();
					packageName = resolveinfo.serviceInfo.applicationInfo.packageName;
					version = pm.getPackageInfo(packageName, 0).versionCode;

					if (solutionName == null) {
						mSolutionName = label;
						addExport(i, packageName, resolveinfo.serviceInfo.name,
								version, isHoffice == true ? 1 : 0);
					}else {
						if (solutionName.equalsIgnoreCase(label)) {
							mSolutionName = label;
							addExport(i, packageName, resolveinfo.serviceInfo.name,
									version, isHoffice == true ? 1 : 0);
						}
					}
				}				
			}
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {

		}

	}

	/**
	 * Gets the list of install office service
	 * 
	 * @param context Application Context
	 * @param solutionName the name of Framework
	 */
	protected void prepare(Context context, String solutionName) {
		// The extract scan runs before the export scan, so with no name filter the export labels
		// overwrite mSolutionName last.
		prepareExtractService(context, solutionName);
		prepareExportService(context, solutionName);
	}

	/**
	 * Returns whether one of the documents are exportable
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @return If there is export service according to document type return
	 *         true, otherwise returns false
	 */
	public boolean isExportableDocument(int documentType) {
		// The size check adds nothing beyond containsKey; an empty map already returns false.
		return mExportServiceList.size() > 0
				&& mExportServiceList.containsKey(documentType);
	}

	/**
	 * Returns whether one of the documents are extractable
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @return If there is extract service according to document type, returns
	 *         true otherwise returns false
	 */
	public boolean isExtractableDocument(int documentType) {
		return mExtractServiceList.size() > 0 && mExtractServiceList.containsKey(documentType);
	}

	/**
	 * Adds extract document
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @param packageName package name
	 * @param className Class name that implements the interface
	 * @param versionCode The version of the package
	 * @param priority Priority of the package
	 */
	protected void addExtract(int documentType, String packageName,
			String className, int versionCode, int priority) {
		Log.i(TAG,"addExtract: documentType = "+documentType+" packageName = " + packageName +" className = "+className+" versionCode = "+versionCode+" priority = "+priority);
		if (mExtractServiceList.containsKey(documentType)) {
			ServiceInfo oldInfo = mExtractServiceList.get(documentType);
			// Lower priority numbers win: the first-pass (isHoffice false) services get priority 0
			// and the second-pass services get priority 1, so a priority-0 entry is never replaced
			// by a priority-1 one. Only on equal priority does the higher version code win. A tie
			// on version keeps the entry already stored, so among equal entries the first one
			// returned by queryIntentServices stays.
			if (oldInfo.priority == priority) {
				if (oldInfo.version < versionCode) {
					mExtractServiceList.remove(documentType);					
				}else {
					return;
				}
			}else if (oldInfo.priority < priority){
				return;
			}else {
				mExtractServiceList.remove(documentType);
			}
		}
		// Any entry that survives the checks above replaces the old one. The stored version code
		// is taken from the whole package, not from the individual service.
		mExtractServiceList.put(documentType, new ServiceInfo(packageName, className, versionCode, priority));
	}

	/**
	 * Adds an export document.
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @param packageName package name
	 * @param className Class name that implements the interface
	 * @param versionCode The version of the package
	 * @param priority Priority of the package
	 */
	protected void addExport(int documentType, String packageName,
			String className, int versionCode, int priority) {
		Log.i(TAG,"addExport: documentType = "+documentType+" packageName = " + packageName +" className = "+className+" versionCode = "+versionCode+" priority = "+priority);
		if (mExportServiceList.containsKey(documentType)) {
			ServiceInfo oldInfo = mExportServiceList.get(documentType);
			// This uses the same precedence as addExtract: a lower priority number wins, a higher
			// version code breaks a tie, and on a full tie the first stored entry is kept.
			if (oldInfo.priority == priority) {
				if (oldInfo.version < versionCode) {
					mExportServiceList.remove(documentType);					
				}else {
					return;
				}
			}else if (oldInfo.priority < priority){
				return;
			}else {
				mExportServiceList.remove(documentType);
			}
		}
		mExportServiceList.put(documentType, new ServiceInfo(packageName, className, versionCode, priority));
	}

	/**
	 * Gets the list of supported export
	 * 
	 * @return the list of supported export
	 */
	protected List<Integer> getSupportedExportDocument() {
		List<Integer> supportList = new ArrayList<Integer>();
		Set<Integer> keys = mExportServiceList.keySet();
		// Keys are returned in HashMap iteration order, which is not sorted by document type.
		for (Integer key : keys) {
			supportList.add((int) key);			
		}
		return supportList;
	}

	/**
	 * Gets the list of supported import
	 * 
	 * @return the list of supported import
	 */
	protected List<Integer> getSupportedImportDocument() {
		List<Integer> supportList = new ArrayList<Integer>();
		Set<Integer> keys = mExtractServiceList.keySet();
		for (Integer key : keys) {
			supportList.add((int) key);			
		}
		return supportList;
	}

	/**
	 * Gets the package name of given extract or export
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @return If there has extract service then returns the package name of
	 *         given access type, if there is no extract or export service then
	 *         returns null
	 */
	public String getPackageName(int documentType) {
		// The extract entry is preferred. The export map is consulted only when the document type
		// has no extract service, so the package returned may belong to a different service than
		// the one used for export.
		return mExtractServiceList.containsKey(documentType) ? mExtractServiceList.get(documentType).mPackageName : mExportServiceList.containsKey(documentType) ? mExportServiceList.get(documentType).mPackageName : null;
	}

	/**
	 * Gets the class name of the given extract or export
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @return If there is extract service then returns the class name of given
	 *         access type, if there is no extract or export service then
	 *         returns null
	 */
	public String getClassName(int documentType) {
		// As in getPackageName, the extract entry wins when both maps contain the type.
		return mExtractServiceList.containsKey(documentType) ? mExtractServiceList.get(documentType).mClassName : mExportServiceList.containsKey(documentType) ? mExportServiceList.get(documentType).mClassName : null;
	}

	/**
	 * Gets the version of package and priority for the given OfficeService.*_DOC
	 * 
	 * @param documentType One of OfficeService.*_DOC
	 * @return Version of package
	 */
	public String getVersion(int documentType) {
		String version = null;		
		if (mExtractServiceList.containsKey(documentType)) {
			ServiceInfo info = mExtractServiceList.get(documentType);
			// This yields a value such as "v:12 p:0" for version code 12 from a first-pass
			// service. It returns null when neither map has the type.
			version = "v:"+info.version+" p:"+info.priority;
		} else {
			if (mExportServiceList.containsKey(documentType)) {
				ServiceInfo info = mExportServiceList.get(documentType);
				version= "v:"+info.version+" p:"+info.priority;
			}
		}

		return version;
	}

	/**
	 * Converts the list of serivce to a string
	 * 
	 * @return Converts the list of serivce to a string
	 */
	protected String toMessage() {
		StringBuilder builder = new StringBuilder();
		ServiceInfo info = null;
		Set<Integer> keys = mExtractServiceList.keySet();
		builder.append("Extract Service list :\n");
		for (Integer key : keys) {
			info = mExtractServiceList.get(key);
			builder.append("docType = " + key + ": package = " + info.mPackageName + " class = " + info.mClassName + " ver = "+info.version+"\n");			
		}
		keys= mExportServiceList.keySet();
		builder.append("Export Service list :\n");
		for (Integer key : keys) {
			info = mExportServiceList.get(key);
			builder.append("docType = " + key + ": package = " + info.mPackageName + " class = " + info.mClassName + " ver = "+info.version+"\n");			
		}
		return builder.toString();
	}

	/**
	 * Provides properties of a service package
	 */
	public class ServiceInfo {
		/**
		 * package name
		 */
		String mPackageName = null;

		/**
		 * Class name that implements the interface
		 */
		String mClassName = null;

		/**
		 * The version
		 */
		int version = 0;
		
		/**
		 * The priority
		 */
		int priority = 0;

		/**
		 * Storing data to class
		 * @param packageName package name
		 * @param className Class name that implements the interface
		 * @param versionCode The version
		 * @param priority Priority
		 */
		public ServiceInfo(String packageName, String className,
				int versionCode, int priority) {
			mPackageName = packageName;
			mClassName = className;
			version = versionCode;
			this.priority = priority;
		}
	}
}
