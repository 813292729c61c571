/*
 * Caches SWT images read from files, keyed by path. imageList keeps keys in least-recently-used
 * order, while imageMap and modifiedMap hold each image and its file timestamp. A lookup returns
 * the cached image unless the file's modification time has changed. Otherwise it rereads the file,
 * passes the image through imageEffected and the listener, stores it, and evicts the oldest key
 * once the list exceeds maxSize.
 */
package com.galtazo.lib.swt.images.cashe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;

public class FileImageCache implements CachedImageLoader{
	List<String> imageList=new ArrayList<String>();
	Map<String,Image> imageMap=new HashMap<String, Image>();
	Map<String,Long> modifiedMap=new HashMap<String, Long>();

	int maxSize=32;
	private CachedImageListener cachedImageListener;

	public CachedImageListener getCachedImageListener() {
		return cachedImageListener;
	}
	public void setCachedImageListener(CachedImageListener cachedImageListener) {
		this.cachedImageListener = cachedImageListener;
	}
	public int getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	public static Log log=LogFactory.getLog(FileImageCache.class);

	protected void add(Image img,String key){
		log.info("added");
		imageList.add(key);
		imageMap.put(key, img);
		// loadImage compares against this stored timestamp to detect a changed file; for a missing
		// file File.lastModified records 0.
		modifiedMap.put(key, new File(key).lastModified());//keep last-modified
	}
	public Image loadImage(File key){
		return loadImage(key.getAbsolutePath());
	}
	@Override
	public Image loadImage(String key){
		log.trace("call:"+key);

		Image img=imageMap.get(key);

		if(img!=null){
			//check last-modified
			Long last=modifiedMap.get(key);
			if(last==null){
				last=new Long(0);
			}
			long fileModified=new File(key).lastModified();
			// When the file has changed, the key is dropped from the list and control falls
			// through to reread the file.
			if(fileModified!=last.longValue()){
				img=null;//nothing load at latter,and remove from list
				synchronized(this){
				imageList.remove(key);
				}
			}
		}

		if(img !=null){
			log.trace("find:"+key);
			synchronized(this){
			// Moving the key to the end marks it most recently used, so eviction at index 0 takes
			// the least recently used key.
			imageList.remove(key);
			imageList.add(key);
			}
		return img;
		}

		File file=new File(key);
		if(file.exists()){
			log.trace("read:"+key);
			Image newImage=null;
			try {
				newImage = new Image(null,file.getAbsolutePath());

				// Subclasses can override imageEffected to replace or alter the image before the
				// listener sees it and before it is cached.
				newImage=imageEffected(newImage,key);//if sub-class[can change

			} catch (Exception e) {
				log.warn(e);
				// Any failure while reading or processing returns null, and nothing is cached.
				return null;//invalid file throw error return null
			}
			//do onload
			if(cachedImageListener!=null){
				cachedImageListener.loaded(newImage,key);
			}

			add(newImage, key);

			// Only one key is evicted per load, so lowering maxSize shrinks the cache by one entry
			// per new image.
			if(imageList.size()>maxSize){
				synchronized(this){
				remove(imageList.get(0));
				}
			}
			return newImage;
		}else{
		return null;
		}
	}

	protected Image imageEffected(Image img, String key) {
		return img;
	}
	public synchronized void removeAll(){
		String[] keys=imageMap.keySet().toArray(new String[imageMap.size()]);
		for(int i=0;i<keys.length;i++){
		remove(keys[i]);
		}
	}
	/** it'll remove both map and list **/
	public void remove(String key){
		Image obj=imageMap.remove(key);
		if(obj!=null){
			// Eviction disposes the image, so callers must stop using an image once its key is
			// removed.
			if(!obj.isDisposed())
				obj.dispose();
		log.trace("remove:"+key);
		imageList.remove(key);

		}
	}

}
