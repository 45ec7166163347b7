/*
 * Fallback viewer page that shows only the item's title. newInstance stores the item in the
 * fragment arguments, onCreateView inflates the layout, and onActivityCreated looks up the title
 * view and fills it. The title is set only after that lookup, because updateView does nothing
 * while the view is null.
 */
package com.samsung.groupcast.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.groupcast.R;
import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.session.model.ContentItem;

public class UnsupportedItemViewer extends Viewer
{
	private static final String KEY_ITEM = "ITEM";

	private TextView mTitleTextView;

	public static UnsupportedItemViewer newInstance(ContentItem item)
	{
		UnsupportedItemViewer fragment = new UnsupportedItemViewer();

		Bundle args = new Bundle();
		// Passing the item as a Parcelable argument lets the fragment be rebuilt with the same
		// item.
		args.putParcelable(KEY_ITEM, item);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.dx(getClass(), "onCreateView");

		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.viewer_unsupported_item, container, false);


		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Logger.dx(getClass(), "onActivityCreated");

		super.onActivityCreated(savedInstanceState);

		mTitleTextView = (TextView)getView().findViewById(R.id.title_text_view);

		updateView();
	}

	private void updateView()
	{
		if (mTitleTextView != null)
		{
			mTitleTextView.setText(getItem().getTitle());
		}
	}

	@Override
	public int getViewerType()
	{
		return 5;
	}
}
