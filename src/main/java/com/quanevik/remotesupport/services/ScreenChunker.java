package com.quanevik.remotesupport.services;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.quanevik.remotesupport.utils.FnvHash2D;

/**
 * Splits each frame into 64-pixel tiles, hashes each tile, and reports the bounding box of the
 * tiles whose hash changed.
 */
public class ScreenChunker {

    private final int chunkSize=64;
    private Bitmap previous; //previous frame
    private long[][] previousHashes; //hashes of the previous frame

    public ScreenChunker(){

    }

    /**
     * Compares the update with the state of the previous frame. This sets the new state of the screen internally.
     * @param update the current frame
     * @return a Rect with the modified portions of the screen, a Rect with the full screen when there is no previous frame of the same size,
     * or null when no chunk differs or no previous hashes exist
     */
    public Rect updateWith(Bitmap update){
        // On the first frame or a size change such as a rotation, it returns the full frame and
        // drops the hashes of the old size without storing new ones. The next call therefore
        // returns null.
        if (previous==null || previous.getWidth()!=update.getWidth() || previous.getHeight()!=update.getHeight()) {
            previous=update;
            previousHashes=null;
            return new Rect(0,0,previous.getWidth(),previous.getHeight()); //everything has changed
        }

        previous=update;

        //grab pixels from new screen
        int[] pixels=new int[update.getWidth()*update.getHeight()];
        update.getPixels(pixels,0,update.getWidth(),0,0,update.getWidth(),update.getHeight());

        int width=update.getWidth();
        int height=update.getHeight();

        // Ceiling division. Width 1080 gives 17 columns, and the last one is 1080 - 16*64 = 56
        // pixels wide.
        int nH=width/chunkSize;
        if (width%chunkSize>0) nH++;
        int nV=height/chunkSize;
        if (height%chunkSize>0) nV++;

        long hashes[][]=new long[nV][nH];
        for (int y=0;y<nV;y++){
            for (int x=0;x<nH;x++){
                int th=chunkSize,tw=chunkSize;
                if (y==nV-1) th=height-y*chunkSize;
                if (x==nH-1) tw=width-x*chunkSize;

                hashes[y][x]=FnvHash2D.hashScreenChunk(pixels,x*chunkSize,y*chunkSize,tw,th,update.getWidth());
            }
        }

        Rect dirty=null;
        if (previousHashes!=null){
            for (int y=0;y<nV;y++){
                for (int x=0;x<nH;x++){
                    // Equal hashes are taken to mean equal content, so a hash collision would hide
                    // a change.
                    if (hashes[y][x]!=previousHashes[y][x]){
                        int chunkX=x*chunkSize;
                        int chunkY=y*chunkSize;

                        int cH=chunkSize,cW=chunkSize;
                        if (y==nV-1) cH=height-y*chunkSize;
                        if (x==nH-1) cW=width-x*chunkSize;

                        System.out.println("[ScreenChunker] Dirty chunk @ "+chunkX+","+chunkY);

                        if (dirty==null){
                            dirty=new Rect(chunkX,chunkY,chunkX+cW,chunkY+cH);
                        }else{
                            // union keeps a single bounding box, so two distant changed tiles
                            // yield a rect covering everything between them.
                            dirty.union(chunkX,chunkY,chunkX+cW,chunkY+cH);
                        }
                    }
                }
            }
        }

        previousHashes=hashes;
        return dirty;
    }

    /**
     * Forces the entire screen to be reset on next upload.
     */
    public void forceEntireUpload(){
        // Clearing previous makes the next updateWith return the full frame.
        previousHashes=null;
        previous=null;
    }

}
