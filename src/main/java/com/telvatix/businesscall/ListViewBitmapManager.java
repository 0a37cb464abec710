/*
 * Loads bitmaps into a list's ImageViews through the shared AsyncImageLoader and keeps its own
 * caches, so rows that return to view reuse decoded images. Large photos are cached by list
 * position, with maps in both directions between position and URL, and releaseCache frees
 * positions outside a window around the current one. Small photos, thumbnails and user photos, are
 * cached by URL in two maps. Each ImageView is tagged with its URL, and load callbacks look the
 * view up by that tag in listView. A result for a row that has since been rebound therefore finds
 * no view, and its bitmap is recycled.
 */
package com.telvatix.businesscall;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.telvatix.image.load.AsyncImageLoader;
import com.telvatix.image.load.ImageCallback;
import com.telvatix.image.load.PhotoLoadRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ListViewBitmapManager{
	/**
	 * Half-width of the window releaseCache keeps, so positions within two of the current one
	 * survive.
	 */
	private static final int cacheCount = 2;
	/**
	 * Sorted, so firstKey and lastKey give the range of cached positions that the release loops
	 * walk.
	 */
	private SortedMap<Integer, Bitmap> photoCache = new TreeMap<Integer, Bitmap>();
	private Map<Integer, String> photoPositionUrl = new HashMap<Integer, String>();
	private Map<String, Integer> photoUrlPosition = new HashMap<String, Integer>();
	private AsyncImageLoader asyncImageLoader;
	private View listView;
	private Map<String, Bitmap> userPhotoCache = new HashMap<String, Bitmap>();
	private Map<String, Bitmap> thumbPhotoCache = new HashMap<String, Bitmap>();
	public ListViewBitmapManager(View listView) {
		super();
		this.listView = listView;
	   asyncImageLoader = AsyncImageLoader.instance;
	}
	
  /**
   * The view is tagged and the URL's position recorded before any lookup, so a later callback can
   * find both the view and the slot. If the position already holds this URL, its cached bitmap is
   * shown at once. Otherwise the new bitmap comes from the loader's cache or a request.
   */
  public void loadPhoto(String photoUrl,String photoType,int position,ImageView imageView,int defaultPhoto){
	  imageView.setTag(photoUrl);
	  photoUrlPosition.put(photoUrl, position); 
	  String cachedPhotoUrl = photoPositionUrl.get(position);
	  if(cachedPhotoUrl!=null){
		  if(cachedPhotoUrl.equals(photoUrl)){
			  imageView.setImageBitmap(photoCache.get(position));
		  }else{
			  final Bitmap oldBitmap = photoCache.get(position);
			  PhotoLoadRequest photoTask = new PhotoLoadRequest();
			  photoTask.setPhotoType(photoType);
			  photoTask.setPhotoUrl(photoUrl);
			  photoTask.setImageCallback(new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						 ImageView imageView = (ImageView)listView.findViewWithTag(imageUrl);
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
							// The slot is the URL's most recently recorded position, which can
							// differ from the position this request was made for.
							Integer position = photoUrlPosition.get(imageUrl);
							photoPositionUrl.put(position, imageUrl);
							photoCache.put(position, bitmap);
							// The old bitmap is recycled only when the new one reached a view; if
							// no view carries the tag, the new bitmap is recycled and the old one
							// stays cached.
							oldBitmap.recycle();
						}else{
							bitmap.recycle();
						}
					}
				});
				photoTask.setCache(true);
				Bitmap bitmap = asyncImageLoader.loadPhotoFromCache(photoTask);
				// For any type other than "photo", the loader's "photo" entry for the same URL is
				// tried before a network load.
				if(bitmap==null&&!photoType.equals("photo")){
					bitmap = asyncImageLoader.loadPhotoFromCache(photoUrl,"photo");
				}
				if(bitmap == null){
					imageView.setImageResource(defaultPhoto);
					asyncImageLoader.loadPhoto(photoTask);
				}else{
					imageView.setImageBitmap(bitmap);
					photoPositionUrl.put(position, photoUrl);
					photoCache.put(position, bitmap);
					oldBitmap.recycle();
				}
		  }
	  }else{
		  // The position has no cached URL yet, so there is no old bitmap to recycle; the rest
		  // matches the branch above.
		  PhotoLoadRequest photoTask = new PhotoLoadRequest();
		  photoTask.setPhotoType(photoType);
		  photoTask.setPhotoUrl(photoUrl);
		  photoTask.setImageCallback(new ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					 ImageView imageView = (ImageView)listView.findViewWithTag(imageUrl);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						Integer position = photoUrlPosition.get(imageUrl);
						photoPositionUrl.put(position, imageUrl);
						photoCache.put(position, bitmap);
					}else{
						bitmap.recycle();
					}
				}
			});
			photoTask.setCache(true);
			Bitmap bitmap = asyncImageLoader.loadPhotoFromCache(photoTask);
			if(bitmap==null&&!photoType.equals("photo")){
				bitmap = asyncImageLoader.loadPhotoFromCache(photoUrl,"photo");
			}
			if(bitmap == null){
				imageView.setImageResource(defaultPhoto);
				asyncImageLoader.loadPhoto(photoTask);
			}else{
				imageView.setImageBitmap(bitmap);
				photoPositionUrl.put(position, photoUrl);
				photoCache.put(position, bitmap);
			}
	  }
  }
  
  /**
   * Returns false and does nothing when the URL is already recorded at this position, because
   * loadPhoto has run for that pairing. Otherwise it calls loadPhoto and returns true.
   */
  public boolean retryLoadPhoto(String photoUrl,String photoType,int position,ImageView imageView,int defaultPhoto){
	  boolean isLoaded = false;
	  Integer curPos = photoUrlPosition.get(photoUrl);
	  if(curPos!=null&&curPos.equals(position)){

	  }else{
		  loadPhoto(photoUrl,photoType,position,imageView,defaultPhoto);
		  isLoaded = true;
	  }
	  return isLoaded;
  }
  
  /**
   * Frees every cached position outside position - 2 to position + 2. Example: position 10 with
   * cached keys 3 to 15 frees 3 to 7 and 13 to 15 and keeps 8 to 12. With an empty cache both
   * bounds stay 0 and the lookups find nothing to free.
   */
  public void releaseCache(int position){
	  int beginPos = position - cacheCount;
      int endPos = position + cacheCount;
      int minPosition = 0;
      int maxPosition = 0;
      if(photoCache.size()!=0){
    	  minPosition = photoCache.firstKey();
    	  maxPosition = photoCache.lastKey();
      }
      for(int pos = minPosition;pos<beginPos;pos++){
    	 Bitmap delBitmap = photoCache.get(pos);
      	 if(delBitmap != null){
      		photoCache.remove(pos);
      	    photoPositionUrl.remove(pos);
      	    delBitmap.recycle();
      	 }
      }
      for(int pos = endPos+1;pos<=maxPosition;pos++){
    	 Bitmap delBitmap = photoCache.get(pos);
      	 if(delBitmap != null){
      		photoCache.remove(pos);
      	    photoPositionUrl.remove(pos);
      	    delBitmap.recycle();
      	 }
      }
  }
  
  public void releaseAllCache(){
	      int minPosition = 0;
	      int maxPosition = 0;
	      if(photoCache.size()!=0){
	    	  minPosition = photoCache.firstKey();
	    	  maxPosition = photoCache.lastKey();
	      }
	      // Walks the whole key range, so every position-cached bitmap is freed before the
	      // small-photo caches are cleared too.
	      for(int pos = minPosition;pos<=maxPosition;pos++){
	    	 Bitmap delBitmap = photoCache.get(pos);
	      	 if(delBitmap != null){
	      		photoCache.remove(pos);
	      	    photoPositionUrl.remove(pos);
	      	    delBitmap.recycle();
	      	 }
	      }
	      releaseSmallPhotoBitmap();
  }
  
  public void loadThumbPhoto(String photoUrl,String photoType,ImageView imageView,int defaultPhoto){
      loadSmallPhoto(photoUrl,photoType,true,imageView,defaultPhoto,thumbPhotoCache);
  }
  
  public void loadUserPhoto(String photoUrl,String photoType,ImageView imageView,int defaultPhoto){
	  loadSmallPhoto(photoUrl,photoType,true,imageView,defaultPhoto,userPhotoCache);
  }
  
  public void loadUserPhotoNoCache(String photoUrl,String photoType,ImageView imageView,int defaultPhoto){
	  loadSmallPhoto(photoUrl,photoType,false,imageView,defaultPhoto,userPhotoCache);
  }
  
  /**
   * A null URL, or one containing "default", skips loading and clears the tag. The cache flag only
   * goes onto the loader request, while the given map is filled whenever a bitmap is actually
   * shown.
   */
  private void loadSmallPhoto(String photoUrl,String photoType,boolean cache,ImageView imageView,int defaultPhoto,final Map<String, Bitmap> smallPhotoCache){
	   if(photoUrl!=null&&!photoUrl.contains("default")){
		  imageView.setTag(photoUrl);
		  Bitmap userPhoto = smallPhotoCache.get(photoUrl);
		  if(userPhoto!=null){
			  imageView.setImageBitmap(userPhoto);
		  }else{
			  PhotoLoadRequest userPhotoTask = new PhotoLoadRequest();
			  userPhotoTask.setPhotoType(photoType);
			  userPhotoTask.setPhotoUrl(photoUrl);
			  userPhotoTask.setImageCallback(new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						 ImageView imageView = (ImageView)listView.findViewWithTag(imageUrl);
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
                            smallPhotoCache.put(imageUrl, bitmap);
						}else{
							bitmap.recycle();
						}
					}
				});
			  userPhotoTask.setCache(cache);
			  Bitmap bitmap = asyncImageLoader.loadPhotoFromCache(photoUrl,photoType);
			  // Types other than "userPhoto" also try the loader's "userPhoto" entry for the same
			  // URL.
			  if(bitmap==null&&!photoType.equals("userPhoto")){
				  bitmap = asyncImageLoader.loadPhotoFromCache(photoUrl,"userPhoto");
			  }
			  if(bitmap == null){
				  imageView.setImageResource(defaultPhoto);
				  asyncImageLoader.loadPhoto(userPhotoTask);
			  }else{
				  smallPhotoCache.put(photoUrl, bitmap);
				  imageView.setImageBitmap(bitmap);
			  }
		  }
	   }else{
		   // A recycled row must not match a photo still loading for its earlier URL.
		   imageView.setTag(null);
		   imageView.setImageResource(defaultPhoto);
	   }
  }
  
  public void releaseSmallPhotoBitmap(){     
	  releaseSmallPhotoBitmap(userPhotoCache);
	  releaseSmallPhotoBitmap(thumbPhotoCache);
  }
  
  /**
   * Only entries holding a live bitmap are removed and recycled; null or already recycled entries
   * stay in the map.
   */
  private void releaseSmallPhotoBitmap(Map<String, Bitmap> smallPhotoCache){
	  int releaseCount = 0;
	  Iterator<Map.Entry<String, Bitmap>> iterator = smallPhotoCache.entrySet().iterator();
      while (iterator.hasNext()) {
          Map.Entry<String, Bitmap> entry = iterator.next();
          Bitmap bitmap = entry.getValue();
          if(bitmap!=null&&!bitmap.isRecycled()){
              iterator.remove();
              bitmap.recycle();
              releaseCount++;
          }
      }
  }
  
}
