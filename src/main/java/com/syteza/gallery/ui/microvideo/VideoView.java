/*
 * Plays the video embedded in a micro-video file onto a surface that VideoDraw supplies, and
 * drives GL rendering of its frames. VideoDraw does the GL work. When it reports a surface, a
 * looping MediaPlayer is built on the file's video byte range and started. Each new frame then
 * triggers requestRender on the root view. GL setup runs once, on the first onSurfaceChanged, and
 * drawing waits until then.
 */
package com.syteza.gallery.ui.microvideo;

import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.syteza.gallery.data.MicroVideoInfo;
import com.syteza.gallery.ui.GLRootView;
import com.syteza.gallery.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoView implements GLSurfaceView.Renderer, VideoDraw.StatusCallback{
	
	private final String TAG = "VideoView";
	private final MicroVideoInfo microVideo;
    private final GLRootView glRootView;
	private VideoDraw videoDraw;
	/**
	 * Set by the first onSurfaceChanged and never cleared here; onDrawFrame draws nothing until it
	 * is true.
	 */
	private AtomicBoolean init;
	private MediaPlayer mediaPlayer;
	/**
	 * Tracks start and stop requests, not the player's real state; startVideo sets it even when no
	 * player exists.
	 */
	private AtomicBoolean isPlaying;
	public VideoView(MicroVideoInfo microVideo, Resources resources, GLRootView glRootView){
		this.microVideo = microVideo;
		this.glRootView = glRootView;
		this.videoDraw = new VideoDraw(microVideo, resources, this);
		this.init = new AtomicBoolean(false);
		this.isPlaying = new AtomicBoolean(false);
	}
	
	public boolean isSameMicroVideo(MicroVideoInfo microVideo){
		return this.microVideo.isSameVideo(microVideo);
	}
	
	public boolean isPlaying(){
		return isPlaying.get();
	}
	public void stop(){
		stopVideo();
	}
	
	private void startVideo(){
		Log.d(TAG, "videoView star play microVideo");
		isPlaying.compareAndSet(false, true);
		if(mediaPlayer != null){
			mediaPlayer.start();
		}
	}
	
	private void stopVideo(){
		Log.d(TAG, "videoView stop play microVideo");
		// Cleared before teardown, so isPlaying reports false even if stop or release then fails.
		isPlaying.compareAndSet(true, false);		
		try{
			if(mediaPlayer != null){
				try{
					mediaPlayer.stop();
				} finally {
					// In a finally block so the player is released even when stop throws.
					mediaPlayer.release();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		videoDraw.release();
	}
	
	public boolean isInited(){
		return init.get();
	}
	
	public void updateViewPort(int width, int height){
		videoDraw.updateViewPort(width, height);
	}
	
	@Override
	public void onFrameAvaiable() {
		// VideoDraw calls this for each decoded frame; the render request makes the GL thread run
		// onDrawFrame.
		if(glRootView != null){
			glRootView.requestRender();
		}
	}

	@Override
	public void onSurfaceAvaiable(Surface surface) {
		FileInputStream fis = null;
		try{
			// The stream only supplies a descriptor, and the finally block closes it once the
			// player has its data source and is prepared.
			fis = new FileInputStream(microVideo.videoPath);
			FileDescriptor fd = fis.getFD();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The video is embedded in the file, starting at microVideoOffset
			mediaPlayer.setDataSource(fd, microVideo.microVideoOffset, microVideo.fileSize - microVideo.microVideoOffset);
			// The length given above covers the rest of the file: offset 2,000,000 in a
			// 3,000,000-byte file plays 1,000,000 bytes. prepare blocks until the player is ready.
			mediaPlayer.prepare();
			// The surface is attached after prepare and before start.
			mediaPlayer.setSurface(surface);
			
			startVideo();
		} catch(Exception e){
			// A failure before startVideo leaves isPlaying unchanged and the video not started.
			e.printStackTrace();
		} finally {
			if(fis != null){
				try{
					fis.close();
				} catch(Exception e){}
			}
		}
	}
	
	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "videoView onSurfaceCreate");
		if(videoDraw!= null)
    	videoDraw.onSurfaceCreate(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// Only the first call does setup, so later size changes must go through updateViewPort.
    	if(init.compareAndSet(false, true)){
    		// VideoDraw's create step is run here with a null config, in addition to any framework
    		// call of onSurfaceCreated.
    		onSurfaceCreated(gl, null);
    		Log.d(TAG, "videoView onSurfaceChanged");
    		if(videoDraw != null)
    		videoDraw.onSurfaceChange(gl, width, height);
    	}
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    	if(videoDraw != null && init.get()){
        videoDraw.onDrawFrame(gl);
    	}
    }
}
