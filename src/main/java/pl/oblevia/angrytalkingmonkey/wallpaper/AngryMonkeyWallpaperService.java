/*
 * Plays a looping live-wallpaper animation whose frames are JPEG files read from the app's private
 * storage, with optional sound from bundled assets. The engine reads preferences when built, and
 * onCreate either starts LauncherActivity on first run or marks the frames present and loads the
 * first bitmap. Becoming visible reloads the chosen animation and sound and posts drawRunner. Each
 * draw paints the loaded bitmap, advances currentFrame, loads the next frame and reposts itself
 * after that frame's time. Hiding the wallpaper or destroying its surface cancels the pending draw
 * and releases the player.
 */
package pl.oblevia.angrytalkingmonkey.wallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import pl.oblevia.angrytalkingmonkey.application.AngryMonkeyActivity;
import pl.oblevia.angrytalkingmonkey.application.LauncherActivity;
import pl.oblevia.angrytalkingmonkey.conf.Consts;

public class AngryMonkeyWallpaperService extends WallpaperService {
	/**
	 * Holds the most recently created engine; each onCreateEngine call replaces it.
	 */
	private AngryTalkingMonkeyWallpapperEngine _engine;

	@Override
	public Engine onCreateEngine() {
		_engine = new AngryTalkingMonkeyWallpapperEngine();

		return _engine;
	}

	

	public class AngryTalkingMonkeyWallpapperEngine extends Engine implements GestureOverlayView.OnGestureListener {
		private final Handler drawHandler = new Handler();
		/**
		 * Draws only once frames are known to be on the device. An exception thrown inside draw
		 * skips its repost, so the loop waits for the next post from onVisibilityChanged.
		 */
		private final Runnable drawRunner = new Runnable() {
			public void run() {
				if (filesOnDevice) {
					try {
					draw();
					} catch (Exception e) {
					e.printStackTrace();
					}
				}
			}
		};
		
		private boolean visible = true;
		/**
		 * Set true only in onCreate when this is not the first run; while false, drawing and
		 * double taps do nothing for this engine's lifetime.
		 */
		private Boolean filesOnDevice = false;

		/**
		 * Together these index both Consts.wallpaperAnimationFrames and
		 * Consts.wallpaperAnimationTimes, so each must stay within those arrays.
		 */
		private int currentFrame = 0;
		private int currentAnimation = 0;

		private int screenWidth;
		private int screenHeight;
		private String background = "0";
		
		private Paint paint = new Paint();
		private Bitmap animationBitmap = null;
		private MediaPlayer mp;
		
		private Boolean soundOn = false;
		private float volume = 0.5f;
		 private GestureDetector gestureDetector;
		 Boolean isFirstRun = true;
		
		public AngryTalkingMonkeyWallpapperEngine() {
			super();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AngryMonkeyWallpaperService.this);
			
			background = prefs.getString("select_background", "0");
			// The preference must hold a numeric string, because the parsed value is used directly
			// as the animation index.
			currentAnimation = Integer.valueOf(background);
			
			soundOn = prefs.getBoolean("sound_checkbox_pref", false);
			if (soundOn) { 
				// The stored volume is a percentage, for example 50 gives 0.01 * 50 = 0.5 and 100
				// gives 1.0.
				volume = 0.01f * prefs.getInt("volume", 50); 
			} else {
				volume = 0.0f;
			}
			
			isFirstRun = prefs.getBoolean("FIRSTRUN", true);
			
			paint.setAntiAlias(true);
			paint.setColor(Color.argb(128,128,255,255));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
			
		}
		

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			try {
				
				// On first run the launcher activity has to put the animation frames on the device
				if (isFirstRun) {
					Intent launchAppIntent = new Intent(getApplicationContext(), LauncherActivity.class);
					launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					AngryMonkeyWallpaperService.this.startActivity(launchAppIntent);  
				} else {
					// Loading the bitmap here means animationBitmap already holds frame 0 before
					// the first draw runs.
					filesOnDevice = true;
					prepareBitmap();
				}
			 
				gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() { 
					@Override 
					public boolean onDoubleTap(MotionEvent event) { 
						// Double taps act only once the frames exist, matching the guard in
						// drawRunner.
						if (filesOnDevice)
							proccessDoubleTap((int)event.getX(), (int)event.getY(), event.getAction());
					    return false; 
					} 
	
				});
				
				// Touch events must be enabled, or onTouchEvent never receives input for the
				// gesture detector.
				setTouchEventsEnabled(true);
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		
		/**
		 * Loads the bitmap of the current frame and returns the time it took in milliseconds.
		 */
		private long prepareBitmap() throws IOException {
			long milisStart = Calendar.getInstance().getTimeInMillis();
		
			InputStream inputStream = null;
			try {
				// The frame number becomes the file name, so frame number 7 is read as "7.jpg"
				// from the app's private files directory.
				String cfile = String.format(Locale.getDefault(), "%d.jpg", Consts.wallpaperAnimationFrames[currentAnimation][currentFrame]);
				
				if (cfile == null || cfile.length() == 0) {
					return 0;
				}
				inputStream = openFileInput(cfile);
				// decodeStream returns null for data it cannot decode, and drawPattern then skips
				// painting that frame.
				animationBitmap = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The elapsed load time is returned even when loading failed; draw subtracts it from
			// the frame's display time.
			return Calendar.getInstance().getTimeInMillis() - milisStart;
		}

		
		@Override
		public void onVisibilityChanged(boolean visible) {
			try {
			this.visible = visible;
			
			if (visible) {
				// The runnable runs after this callback returns, so the animation index and bitmap
				// reloaded below are already in place for the first frame.
				drawHandler.post(drawRunner);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AngryMonkeyWallpaperService.this);
				
				background = prefs.getString("select_background", "0");
				// The animation may have been changed in settings while the wallpaper was hidden;
				// currentFrame was reset to 0 on hiding, so the first frame of the new choice is
				// loaded.
				currentAnimation = Integer.valueOf(background);
				prepareBitmap();
				
				soundOn = prefs.getBoolean("sound_checkbox_pref", false);
				
				if (soundOn) { 
					volume = 0.01f * prefs.getInt("volume", 50); 
					// Only animations 1 to 4 have a sound file; any other index leaves mp
					// unchanged.
					switch(currentAnimation) {
					case 1:
						createPlayer("dzwiek22.mp3", 0);
					break;
					case 2:
						createPlayer("dzwiek31.mp3", 0);
					break;
					case 3:
						createPlayer("dzwiek32.mp3", 0);
					break;
					case 4:
						createPlayer("dzwiek37.mp3", 0);
					break;
					default:
						break;
					}
				} else {
					volume = 0.0f;
					if (mp != null) {
						mp.release();
						mp = null;
					}
				} 
			} else {
				// Resetting the frame makes the animation start from its beginning the next time
				// it is shown.
				currentFrame = 0;
				drawHandler.removeCallbacks(drawRunner);
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
			
			} catch (Exception ex) {
				
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops draw from reposting, should a draw already be running.
			visible = false;
			drawHandler.removeCallbacks(drawRunner);
			if (mp != null) {
				mp.release();
				mp = null;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// These sizes become the destination rectangle, so every frame is stretched to fill
			// the surface.
			screenWidth = width;
			screenHeight = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void draw() {
			draw(true);
		}

		private void draw(boolean drawNext) {
			if (!filesOnDevice)
				return;
			
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			// Removing any pending runner first keeps a single draw loop alive when
			// onVisibilityChanged posts another one while one is already queued.
			drawHandler.removeCallbacks(drawRunner);
			Log.e("Anim-frame: ", "" + currentAnimation + "-" + currentFrame + "   " + Consts.wallpaperAnimationFrames[currentAnimation][currentFrame] + "   " + Consts.wallpaperAnimationTimes[currentAnimation][currentFrame] );
			long timePrepare = 0;
			// The frame drawn now is shown for its own time; drawPattern moves currentFrame on.
			int time = Consts.wallpaperAnimationTimes[currentAnimation][currentFrame];
			try {
				canvas = holder.lockCanvas();
				timePrepare = drawPattern(canvas);
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			
			// Schedule the next frame, subtracting the time spent loading it
			if (visible && drawNext) {
				long delay = 0;
				// For a frame time of 100 ms and a load time of 30 ms, the delay is 70 ms; a load
				// time of 120 ms gives a delay of 0, so the next frame is drawn at once.
				if (time > timePrepare) {
					delay = time - timePrepare;
				}
				drawHandler.postDelayed(drawRunner, delay);
			}
		}

		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if (action.equals(WallpaperManager.COMMAND_TAP)) {
				proccessTap(x, y);
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		private void proccessTap(int x, int y) {
			if (!isVisible()) {
				return;
			}
		}
		
		private void proccessDoubleTap(int x, int y, int action) {
			// Only in the preview does a double tap open AngryMonkeyActivity.
			if (isPreview()) {
				Intent launchAppIntent = new Intent(AngryMonkeyWallpaperService.this,
						AngryMonkeyActivity.class);
				launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launchAppIntent);
			}	
		}
		
		@Override 
		public void onTouchEvent(MotionEvent event) { 
		    if (isVisible()) 
		        gestureDetector.onTouchEvent(event); 
		}
		
		
		private long drawPattern(Canvas canvas) {
			Bitmap bitmap = animationBitmap;
	
			// With five frames, the index runs 0 to 4 and then wraps to 0, so the animation
			// repeats.
			if (currentFrame < Consts.wallpaperAnimationFrames[currentAnimation].length - 1) {
				currentFrame++;
			} else {
				currentFrame = 0;
			}
			Rect destinationRect = new Rect(0,0, screenWidth, screenHeight);
			
			if (bitmap != null && canvas != null) {
				canvas.drawBitmap(bitmap,null, destinationRect,  null);
			}
			
			// The player is started on any frame where it is not playing, so a finished clip
			// restarts on a later frame.
			if (mp != null) {
				if (!mp.isPlaying()) {
					mp.start();
				}
			}
			long delay = 0;
			try {
				// This loads the frame just advanced to into animationBitmap, so it is the one
				// painted by the next draw.
				delay = prepareBitmap();
				
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
			return delay;
		}
		
		/**
		 * The player is only set up and prepared here; playback begins in drawPattern.
		 */
		public void createPlayer(String file, int playDelay) {
			try {
				
					mp = null;
					mp = new MediaPlayer();
					
					AssetFileDescriptor afd = getApplicationContext().getAssets().openFd(file);
					
					// The data source is set and the player prepared only while sound is enabled.
					if (mp != null && afd != null && soundOn) {
						if (!mp.isPlaying()) {
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							mp.setVolume(volume, volume);
							Log.e("Prepare", "prepare");
							mp.prepare();
						}
					}	
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The overlay gesture callbacks are empty; touch input is handled by gestureDetector in
		 * onTouchEvent.
		 */
		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		}
	}
}
