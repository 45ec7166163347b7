/*
 * Holds the integer codes that tag each content item's type in JSON and Parcels. It also holds the
 * lower-case extension sets that decide which creator handles a local file.
 */
package com.samsung.groupcast.session.model;

import java.util.HashSet;

public class ContentType
{
   public static final int GENERIC = 0;
   public static final int DOCUMENT = 1;
   public static final int DOCUMENT_PAGE = 2;
   public static final int IMAGE = 3;
   public static final int COLLAGE = 5;
   public static final int CONTENTS = 6;
   public static final int PHOTOS = 7;
   public static final int COLLAGE_PAGE = 8;

   /**
    * These sets are read once, when ContentItemFactory registers its creators, so entries added
    * afterwards never reach its extension map.
    */
   public static final HashSet<String> SUPPORTED_DOCUMENT_FILE_EXTENSIONS = new HashSet<String>();
   public static final HashSet<String> SUPPORTED_IMAGE_FILE_EXTENSIONS = new HashSet<String>();
   public static final HashSet<String> SUPPORTED_COLLAGE_FILE_EXTENSIONS = new HashSet<String>();

   static
   {
      SUPPORTED_DOCUMENT_FILE_EXTENSIONS.add( "doc" );
      SUPPORTED_DOCUMENT_FILE_EXTENSIONS.add( "docx" );
      SUPPORTED_DOCUMENT_FILE_EXTENSIONS.add( "ppt" );
      SUPPORTED_DOCUMENT_FILE_EXTENSIONS.add( "pptx" );
      SUPPORTED_DOCUMENT_FILE_EXTENSIONS.add( "pdf" );

      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "gif" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "png" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "jpg" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "jpeg" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "webp" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "bmp" );
      SUPPORTED_IMAGE_FILE_EXTENSIONS.add( "wbmp" );

      // The collage set holds a single extension, so only files with that extension become collage
      // items.
      SUPPORTED_COLLAGE_FILE_EXTENSIONS.add( "3ic" );
   }
}
