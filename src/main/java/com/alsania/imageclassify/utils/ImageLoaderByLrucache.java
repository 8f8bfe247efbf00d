/*
 * Shows an image fetched from a URL in an ImageView, with a caller-supplied LruCache keyed by URL
 * in front of the network. A cache hit is set at once. A miss starts a LoadBitmapFromUrl AsyncTask
 * whose background step downloads, decodes and caches the image and whose UI-thread step sets the
 * result. Both paths compare the view's tag with the URL first, so a view reused for another URL
 * meanwhile is not given the wrong picture. The tag must be set before loading, because both paths
 * call equals on it.
 */
package com.alsania.imageclassify.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ImageLoaderByLrucache {

    /**
     * Used with urlList by the no-argument imageloadAsyncTask; only the five-argument constructor
     * sets them.
     */
    int position;
    List<String> urlList;
    String url;

    ImageView imageView;

    LruCache<String, Bitmap> lruCache;



    String TAG = "ImageLoaderByLrucache";

    public ImageLoaderByLrucache() {
    }

    public ImageLoaderByLrucache(int position, List<String> urlList, String url, ImageView imageView, LruCache<String, Bitmap> lruCache) {
        this.position = position;
        this.urlList = urlList;
        this.url = url;
        this.imageView = imageView;
        this.lruCache = lruCache;
    }

    public ImageLoaderByLrucache( String url, ImageView imageView, LruCache<String, Bitmap> lruCache) {
        this.url = url;
        this.imageView = imageView;
        this.lruCache = lruCache;
    }

    private Bitmap getBitmapFromLruCache(String url){
        return  lruCache.get(url);
    }

    /**
     * Keeps the first bitmap stored for a URL instead of replacing it.
     */
    private void setBitmapIntoLruCache(String url, Bitmap bitmap){
        Bitmap bitmap1 = getBitmapFromLruCache(url);
        if(bitmap1==null){
            lruCache.put(url,bitmap);
        }

    }

    /**
     * Needs the five-argument constructor: it looks up url in the cache but on a miss downloads
     * urlList.get(position).
     */
    public void imageloadAsyncTask(){
        Bitmap bitmap = getBitmapFromLruCache(url);
        if(bitmap!=null){

            if(imageView.getTag().equals(url)){
                imageView.setImageBitmap(bitmap);
            }

        }else{
            new LoadBitmapFromUrl(position,imageView).execute(urlList.get(position));
        }
    }
    /**
     * Looks up and loads the given url rather than the field; fits the three-argument constructor.
     */
    public void imageloadAsyncTask(String url){
        Log.e(TAG,"imageloadAsyncTask,url:"+url);
        Bitmap bitmap = getBitmapFromLruCache(url);
        if(bitmap!=null){

            if(imageView.getTag().equals(url)){
                imageView.setImageBitmap(bitmap);
            }

        }else{
            new LoadBitmapFromUrl(imageView).execute(url);
        }
    }


    private Bitmap loadImageFromNetwork(String url){
        Bitmap bitmap = simpleNetworkImage(url);
        if(bitmap==null){
            Log.i("","");
        }
        return  bitmap;

    }



    private Bitmap simpleNetworkImage(String url){

            Bitmap imgBitmap = null;
            try {
                URL picUrl = new URL(url);
                // try-with-resources closes the stream on every exit from the block, including
                // when decoding fails.
                try (InputStream in = picUrl.openStream()) {
                    imgBitmap = BitmapFactory.decodeStream(in);
                }
                // LruCache rejects null values, so only decoded images are cached
                if(imgBitmap!=null && getBitmapFromLruCache(url)==null){
                   setBitmapIntoLruCache(url,imgBitmap);
                  }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imgBitmap;

    }

    public class LoadBitmapFromUrl extends AsyncTask<String,Void,Bitmap>{

        int position;
        ImageView imageView;

        public LoadBitmapFromUrl() {
        }
        public LoadBitmapFromUrl( ImageView imageView) {
            this.imageView = imageView;
        }

        public LoadBitmapFromUrl(int position, ImageView imageView) {
            this.position = position;
            this.imageView = imageView;
        }

        /**
         * Runs on a worker thread, so the blocking download stays off the UI thread.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Log.e("params-0:",params[0]);
            return loadImageFromNetwork(params[0]);

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Log.e(TAG,"onPostExecute,urlList:"+urlList+",url:"+url+",imageView:"+imageView);
            // With no URL list, the view's tag is compared with the loader's url field, otherwise
            // with urlList.get(position); on a mismatch the view is cleared instead.
            if(urlList==null || urlList.size()==0){
                if(imageView.getTag().equals(url)){
                    imageView.setImageBitmap(bitmap);
                }else{
                    imageView.setImageBitmap(null);

                }
            }else{
                if(imageView.getTag().equals(urlList.get(position))){
                    imageView.setImageBitmap(bitmap);
                }else{
                    imageView.setImageBitmap(null);

                }
            }


        }
    }



}
