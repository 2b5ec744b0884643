package pl.oblevia.angrytalkingmonkey.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.pielot.openal.Buffer;
import org.pielot.openal.SoundEnv;
import org.pielot.openal.Source;

import pl.oblevia.angrytalkingmonkey.conf.Consts;
import pl.oblevia.angrytalkingmonkey.util.ExtAudioRecorder;

public class AngryMonkeyView extends View implements GestureDetector.OnGestureListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	/**
	 * Set in onSizeChanged; every frame is stretched to this size and the tap regions scale from
	 * it.
	 */
	private int screenWidth, screenHeight;
	private Context context;
	/**
	 * Tap regions in view pixels, rebuilt on each size change; each one is active only in the
	 * animations proccessTap checks for it.
	 */
	private Rect rAnimHand, rAnimHead, rAnimBody, rInApp;
	/**
	 * While false, onDraw stops reposting drawRunner, so the loop halts until onVisibilityChanged
	 * posts it again.
	 */
	private boolean visible = true;
	/**
	 * currentRepeat counts completed loops of the current animation; preserveCurrentAnim holds the
	 * talk animation that just ended so a delayed follow-up sound can pick its set, and setting it
	 * to -1 cancels that follow-up.
	 */
	private int currentFrame = 0, currentRepeat = 0,preserveCurrentAnim=-1, previousAnim=-1;
	public int currentAnimation = 0;
	private int currentRecordingFrame = 0;
	
	/**
	 * Up to three layers, drawn in this order over the whole view: the frame, the recording
	 * overlay for animations 2 and 15, and a third overlay for animations 3 and 18. prepareBitmap
	 * replaces them on each tick.
	 */
	private Bitmap animationBitmap = null, recordingFrameBitmap = null, fuckBitmap = null;
	
	private Paint paint = new Paint();
	private GestureDetector gestureDetector;
	private MediaPlayer mp;
	
	private String PATH_NAME;
	private final String FILE_NAME = "sound.wav";
	
	private ExtAudioRecorder recorder;
	
	// Is recording
	private boolean isRecording = false;
	private Date startRecordingTime = null;
	
	/**
	 * Player volume from 0.0 to 1.0, taken from the "volume" preference (0 to 100) divided by 100.
	 */
	private float volume = 0.5f;
	
	/**
	 * Talk loops left to count after a recording; -1 means no countdown, and since currentRepeat
	 * never goes negative it then never matches in drawPattern.
	 */
	private int animTalkRepeats = -1;
	
	private OnBuyRequestListener onBuyRequestListener;
	private OnAnimationChangedListener onAnimationChangedListener;
	private OnShowAdvListener onShowAdvListener;
	
	private boolean isBetween20PMand7AM = false;
	
	public void setOnBuyRequestListener(OnBuyRequestListener listener) {
		onBuyRequestListener = listener;
	}
	
	public void setOnAnimationChangedListener(OnAnimationChangedListener listener) {
		onAnimationChangedListener = listener;
	}
	
	public void setOnShowAdvListener(OnShowAdvListener listener) {
		onShowAdvListener = listener;
	}
	
	/**
	 * Each run invalidates the view; onDraw then reposts this runnable with the frame delay, which
	 * forms the animation loop.
	 */
	private final Runnable drawRunner = new Runnable() {
		public void run() {
			invalidate();
		}
	};
	
	/**
	 * Decodes frame 0 of animation 0 so the first draw has a bitmap.
	 */
	public AngryMonkeyView(Context context) {
		super(context);
		this.context = context;
		try {
			prepareBitmap();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		initApplication();
	}
	
	public AngryMonkeyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initApplication();
	}
	
	public AngryMonkeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initApplication();
	}
	
	private void initApplication() {
		// A stored 50 gives 0.5; a missing key also falls back to 50.
		volume = 0.01f * PreferenceManager.getDefaultSharedPreferences(context).getInt("volume", 50);
		
		isBetween20PMand7AM = Consts.isBetween20PMand7AM();
		
		// By day, animation 1 starts after 2 s with one of sounds 1 to 5; at night, animation 14
		// starts after 100 ms with sound 38, which onCompletion restarts each time it ends.
		if (!isBetween20PMand7AM) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Random r = new Random();
					runAnimationNo(1, 0, r.nextInt(5) + 1, 0);
				}
			}, 2000);
		} else {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					runAnimationNo(14, 0, 38, 0);
				}
			}, 100);
		}
		
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(128, 128, 255, 255));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(10f);
		
		PATH_NAME = context.getFilesDir() + File.separator + FILE_NAME;
		
		// Only confirmed single taps are handled, and they go to proccessTap; this class's own
		// OnGestureListener methods are not given to this detector.
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				proccessTap((int) e.getX(), (int) e.getY(), e.getAction());
				return super.onSingleTapConfirmed(e);
			}
		});
	}
	
	/**
	 * Decodes from the app's internal files the bitmaps for the current animation and frame, named
	 * by the number Consts.appAnimationFrames holds for them. It returns the milliseconds spent so
	 * onDraw can shorten the next wait. A failure is printed, and any layer not yet loaded keeps
	 * its previous bitmap.
	 */
	private long prepareBitmap() throws IOException {
		final Calendar mCalendar = Calendar.getInstance();
		long milisStart = mCalendar.getTimeInMillis();
		
		// Applied again on each tick so a volume change reaches the current player.
		if (mp != null)
			mp.setVolume(volume, volume);
		
		long result = 0;
		
		InputStream nis = null;
		try {
			String filename = String.format(Locale.getDefault(), "%d.jpg",
					Consts.appAnimationFrames[currentAnimation][currentFrame]);
			
			if (filename == null || filename.length() == 0)
				return result;
			
			nis = context.openFileInput(filename);
			animationBitmap = BitmapFactory.decodeStream(nis);
			
			// The recording overlay uses row 19 of the frame table and steps by its own counter,
			// so it cycles independently of the main animation.
			if (currentAnimation == 2 || currentAnimation == 15) {
				filename = String.format(Locale.getDefault(), "%d.png",
						Consts.appAnimationFrames[19][currentRecordingFrame]);
				if (filename == null || filename.length() == 0)
					return result;
				// The stream is closed before it is reopened so only one file is open at a time;
				// finally closes the last one.
				nis.close();
				nis = context.openFileInput(filename);
				recordingFrameBitmap = BitmapFactory.decodeStream(nis);
				
			}
			
			// Outside animations 3 and 18 the third overlay is cleared so that it stops being
			// drawn.
			if (currentAnimation != 3 && currentAnimation != 18) {
				fuckBitmap = null;
			} else {
				filename = "fuck.png";
				if (filename == null || filename.length() == 0)
					return result;
				nis.close();
				nis = context.openFileInput(filename);
				fuckBitmap = BitmapFactory.decodeStream(nis);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (nis != null)
				try {
					nis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		final Calendar mCalendarEnd = Calendar.getInstance();
		long milisEnd = mCalendarEnd.getTimeInMillis();
		
		result = milisEnd - milisStart;
		
		return result;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void onVisibilityChanged(int isVisible) {
		try {
			
			visible = isVisible == View.VISIBLE;
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Becoming visible rereads volume and the night flag, then restarts idle. Hiding stops
			// the draw loop, the sound check, any recording and any playing sound.
			if (visible) {
				// onDraw reposts only while visible, so the loop has to be started again here.
				post(drawRunner);
				volume = 0.01f * prefs.getInt("volume", 50);
				
				isBetween20PMand7AM = Consts.isBetween20PMand7AM();
				
				if (mp != null)
					mp.setVolume(volume, volume);
				
				// Replaces whatever is running with the idle animation and no sound, which also
				// stops a playing sound.
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				
			} else {
				removeCallbacks(drawRunner);
				checkSoundHandler.removeCallbacks(checkSoundRunnable);
				if (isRecording) {
					recorder.stop();
					recorder.reset();
					isRecording = false;
					startRecordingTime = null;
				}
				if (mp != null && mp.isPlaying())
					mp.stop();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		screenWidth = w;
		screenHeight = h;
		
		// Regions are fractions of the view; for a 1000×2000 view the head region is (352, 74,
		// 858, 894).
		rAnimHead = new Rect((int) (0.3525 * screenWidth), (int) (0.037 * screenHeight), (int) (0.858 * screenWidth),
				(int) (0.447 * screenHeight));
		rAnimHand = new Rect(0 * screenWidth, (int) (0.085 * screenHeight), (int) (0.303 * screenWidth),
				(int) (0.607 * screenHeight));
		rAnimBody = new Rect((int) (0.371 * screenWidth), (int) (0.462 * screenHeight), (int) (0.935 * screenWidth),
				(int) (0.889 * screenHeight));
		rInApp = new Rect((int) (0.285 * screenWidth), (int) (0.818 * screenHeight), (int) (0.641 * screenWidth),
				(int) (0.976 * screenHeight));
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clears any queued tick so that at most one is pending, for example when invalidate came
		// from elsewhere.
		removeCallbacks(drawRunner);
		
		// Read before drawPattern advances currentFrame, so the wait belongs to the frame that is
		// being shown.
		int frameTime = Consts.appAnimationTimes[currentAnimation][currentFrame];
		long prepareTime = drawPattern(canvas);
		
		if (visible)
			postDelayed(drawRunner, (prepareTime > frameTime) ? 0 : frameTime - prepareTime);
		
	}
	
	private long drawPattern(Canvas canvas) {
		long prepareTime = 0;
		// Taken first because prepareBitmap at the end replaces the fields with the next frame;
		// this tick draws what the previous tick decoded.
		Bitmap bitmap = animationBitmap;
		Bitmap recordingSoundBitmap = recordingFrameBitmap;
		Bitmap fckBitmap = fuckBitmap;
		
		int framesLimit = Consts.appAnimationFrames[currentAnimation].length - 1;
		Log.e("Anim-frame-repeat: ", currentAnimation + "-" + currentFrame + "-" + currentRepeat + "   "
				+ Consts.appAnimationFrames[currentAnimation][currentFrame]);
		// Animation 5 stays on its last frame instead of looping
		if (currentFrame < framesLimit) {
			currentFrame++;
		} else {
			// Since currentFrame never returns to 0 for animation 5, the repeat checks below never
			// run for it; it ends when its sound completes or another animation starts.
			if (currentAnimation == 5)
				;
			else
				currentFrame = 0;
		}
		
		if (currentAnimation == 2 || currentAnimation == 15) {
			if (currentRecordingFrame < Consts.appAnimationFrames[19].length - 1) {
				currentRecordingFrame++;
			} else {
				currentRecordingFrame = 0;
			}
		}
		
		// A wrap to frame 0 marks one completed loop.
		if (currentFrame == 0) {
			Log.e("CURRENT_REPEAT VS ANIMTALKREPEAT ",
					String.valueOf(currentRepeat) + " " + String.valueOf(animTalkRepeats));
			// The recording's length has been counted out in loops. When it ends, the
			// view returns to the idle animation. Two seconds later a follow-up sound plays, only
			// if the talk animation was 1 or 16.
			if (currentRepeat == animTalkRepeats) {
				animTalkRepeats = -1;
				preserveCurrentAnim = currentAnimation;
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Random r = new Random();
						if (preserveCurrentAnim == 1)
							runAnimationNo(1, 0, r.nextInt(5) + 6, 0);
						else if (preserveCurrentAnim == 16)
							runAnimationNo(16, 0, r.nextInt(3) + 39, 0);
					}
				}, 2000);
				
			}
			
			// A negative repeat count means the animation loops until something else changes it.
			// With a count of 2, wraps raise currentRepeat from 0 to 1 to 2, and the third wrap
			// returns to idle, so three loops play. The increment is skipped in that case because
			// runAnimationNo has already reset currentRepeat.
			if (currentRepeat >= Consts.appAnimationRepeats[currentAnimation]
					&& Consts.appAnimationRepeats[currentAnimation] >= 0) {
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
			} else {
				currentRepeat++;
			}
		}
		
		Rect dst = new Rect(0, 0, screenWidth, screenHeight);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, dst, null);
		if (recordingSoundBitmap != null)
			canvas.drawBitmap(recordingSoundBitmap, null, dst, null);
		if (fckBitmap != null)
			canvas.drawBitmap(fckBitmap, null, dst, null);
		try {
			prepareTime = prepareBitmap();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		return prepareTime;
		
	}
	
	/**
	 * Night idle is 17, day idle is 0.
	 */
	private int primaryAnimationForSpecificDayTime() {
		return (isBetween20PMand7AM ? 17 : 0);
		
	}
	
	/**
	 * A separate handler for the recording poll, so it can be cancelled without touching the draw
	 * loop's callbacks.
	 */
	private final Handler checkSoundHandler = new Handler();
	
	/**
	 * By day, randomAnimation picks 3 or 4, avoiding one picked in the last 30 s; 3 plays one of
	 * sounds 11 to 14 and 4 plays sound 15. At night it plays animation 18 with sounds 42 to 44.
	 */
	private void runAnimationWhenHandTouched() {
		Random r = new Random();
		if (!isBetween20PMand7AM) {

			switch (randomAnimation(3, 4, true, 30 * 1000))
			{
				case 3:
					runAnimationNo(3, 0, r.nextInt(4) + 11, 0);
					break;
				
				case 4:
					runAnimationNo(4, 0, 15, 0);
					break;
					
				default:
					break;
			}
		} else {
			runAnimationNo(18, 0, r.nextInt(3) + 42, 0);
		}
	}
	
	/**
	 * Returns a number in [minNumber, maxNumber]. With checkRepeat, numbers picked within the last
	 * timeOffset ms are skipped, using selectedAnimations as the record of pick times. For 3..4
	 * with 30 s: 3 picked at t means a tap at t+10 s must give 4, and a tap at t+20 s finds both
	 * blocked, clears them and may give either.
	 */
	private int randomAnimation(int minNumber, int maxNumber, boolean checkRepeat, int timeOffset) {
		int selectedAnimation;
		
		if (checkRepeat)
		{
			long currentTimestamp = new Date().getTime();
			
			boolean isPossibleRandom = false;
			
			for (int k= minNumber; k<=maxNumber; k++)
			{
				Long timestamp = selectedAnimations.get(k);
				
				if (timestamp == null || (timestamp+timeOffset)<currentTimestamp)
				{
					isPossibleRandom = true;
					break;
				}
			}
			
			// Without this clearing the do-while below could find no free number and would never
			// end.
			if (!isPossibleRandom) // Clear souruce array and make possible random
			{
				for (int k= minNumber; k<=maxNumber; k++)
				{
					selectedAnimations.remove(k);
				}
				
			}
			
			do
			{
				// floor(random × count + min); for 3..4 this is the floor of a value in [3, 5), so
				// either 3 or 4.
				selectedAnimation = (int)Math.floor(Math.random()*(maxNumber-minNumber+1) + minNumber);
			} while (selectedAnimations.containsKey(selectedAnimation) && (selectedAnimations.get(selectedAnimation)+timeOffset)>=currentTimestamp);
			
			selectedAnimations.put(selectedAnimation, currentTimestamp);
		} else {
			selectedAnimation = (int)Math.floor(Math.random()*(maxNumber-minNumber+1) + minNumber);
		}
		
		return selectedAnimation;
	}
	
	/**
	 * By day there is an equal chance of animation 5 with sound 48 or animation 1 with sounds 16
	 * to 19; at night it plays animation 16 with sounds 45 to 47.
	 */
	private void runAnimationWhenBodyTouched() {
		Random r = new Random();
		if (!isBetween20PMand7AM) {
			int random = r.nextInt(2) + 1;
			switch (random)
			{
				case 1:
					runAnimationNo(5, 0, 48, 0);
					break;
				
				case 2:
					runAnimationNo(1, 0, r.nextInt(4) + 16, 0);
					break;
			}
		} else {
			runAnimationNo(16, 0, r.nextInt(3) + 45, 0);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Long> selectedAnimations = new HashMap<Integer, Long>(42);
	
	/**
	 * Switches to an animation from the given frame. A soundNumber of -1 means silence and stops
	 * any playing sound; otherwise the asset root is searched first for the name with the language
	 * suffix, then for the plain name. delayMillis delays both the sound's preparation and the
	 * first draw.
	 */
	private void runAnimationNo(int animationNumber, int frameNumber, int soundNumber, int delayMillis) {
		try {
			if (soundNumber != -1) {
				String s = String.format(Locale.getDefault(), "dzwiek%d%s.mp3", soundNumber,
						Consts.getLanguageSuffix());
				String s1 = String.format(Locale.getDefault(), "dzwiek%d.mp3", soundNumber);
				
				if (Arrays.asList(getResources().getAssets().list("")).contains(s))
					createPlayer(s, delayMillis);
				else
					createPlayer(s1, delayMillis);
			} else if ((mp != null) && (mp.isPlaying())) mp.stop();
			
			// Resetting currentRepeat lets drawPattern count loops afresh; the talk countdown in
			// animTalkRepeats is left unchanged.
			currentFrame = frameNumber;
			currentRepeat = 0;
			previousAnim = currentAnimation;
			currentAnimation = animationNumber;
			
			// Cancels the pending tick so the old animation's delay does not apply to the new
			// first frame.
			removeCallbacks(drawRunner);

			prepareBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Posted even when decoding failed, so the loop keeps running.
		postDelayed(drawRunner, delayMillis);
		if (onAnimationChangedListener != null)
			onAnimationChangedListener.OnAnimationChanged(animationNumber);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	private void proccessTap(int x, int y, int action) {
		// WATEK DZIABNIJ RECE
		if (rAnimHand.contains(x, y) && (currentAnimation == 0 || currentAnimation == 17 || currentAnimation == 14)) {
			if (action == MotionEvent.ACTION_DOWN) {
				runAnimationWhenHandTouched();
			}
		}
		
		// DZIABNIJ CIALO
		if (rAnimBody.contains(x, y) && (currentAnimation == 0 || currentAnimation == 17 || currentAnimation == 14)) {
			if (action == MotionEvent.ACTION_DOWN) {
				runAnimationWhenBodyTouched();
			}
		}
		
		// IN APP WHEN CLICK ON PAYMETN
		if (rInApp.contains(x, y) && currentAnimation == 9) {
			if (action == MotionEvent.ACTION_DOWN) {
				onBuyRequestListener.OnBuyRequest();
			}
		}
		
		// START NAGRYWANIE
		if (rAnimHead.contains(x, y) && (currentAnimation == 0 || currentAnimation == 17 || currentAnimation == 14)) {
			// Recording starts only when no sound is playing, except in animation 14, whose sound
			// restarts itself on completion.
			if (action == MotionEvent.ACTION_DOWN
					&& (mp == null || !mp.isPlaying() || currentAnimation == 14))
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						startRecordingWithAnimNo(isBetween20PMand7AM ? 15 : 2);
					}
				}, 50);
		}
	}
	
	/**
	 * Stops any sound, then maps buttons 1 to 5 to animations 6 and 9 to 12, and button 7 to idle;
	 * any other number only stops the sound.
	 */
	public void onButtonPressed(int buttonNumber) {
		Log.e("Clicked Button:", String.valueOf(buttonNumber));
		Random r = new Random();
		if (mp != null)
			if (mp.isPlaying())
				mp.stop();
		switch (buttonNumber)
		{
		
			case 1:
				runAnimationNo(6, 0, r.nextInt(2) + 20, 0);
				break;
			
			case 2:
				runAnimationNo(9, 0, 31, 0);
				break;
			
			case 3:
				runAnimationNo(10, 0, 32, 0);
				break;
			
			case 4:
				runAnimationNo(11, 0, 33, 0);
				break;
			
			case 5:
				runAnimationNo(12, 0, r.nextInt(3) + 34, 0);
				break;
			
			case 7:
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				break;
			
		}
	}
	
	/**
	 * Polled every 100 ms from 1 s after recording starts. A reported amplitude from 1 to 499, or
	 * more than 15000 ms recorded, ends the recording and passes the current animation (2 or 15)
	 * so the matching talk animation follows. An amplitude of 0 does not end it.
	 */
	private Runnable checkSoundRunnable = new Runnable() {
		public void run() {
			if (isRecording) {
				int maxAmp = recorder.getMaxAmplitude();
				if ((maxAmp > 0 && maxAmp < 500) || recordingMilis() > (1000 * 15))
					stopRecording(currentAnimation);
				else
					checkSoundHandler.postDelayed(this, 100);
			}
		}
	};
	
	/**
	 * If prepare or start throws IllegalStateException, isRecording stays false and the animation
	 * is left unchanged.
	 */
	private void startRecordingWithAnimNo(int animationNumber) {
		try {
			recorder = ExtAudioRecorder.getInstanse(false);
			recorder.setOutputFile(PATH_NAME);
			recorder.prepare();
			recorder.start();
			isRecording = true;
			startRecordingTime = new Date();
			
			runAnimationNo(animationNumber, 0, -1, 0);
			checkSoundHandler.postDelayed(checkSoundRunnable, 1000);
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	private void stopRecording(int currentAnimationNo) {
		// Measured before stopping, so the talk length matches the time actually recorded.
		long milisSound = (new Date()).getTime() - startRecordingTime.getTime();
		
		recorder.stop();
		recorder.reset();
		isRecording = false;
		startRecordingTime = null;
		try {
			SoundEnv env = SoundEnv.getInstance(context);
			Buffer snd = env.addBuffer("sound");
			Source s = env.addSource(snd);
			s.setPitch(1.5f); // pitch multiplicator
			s.setGain(1.3f); // volume
			s.play(false);
			
			context.deleteFile(FILE_NAME);
			
			// Recording animation 2 leads to talk animation 1; any other value, such as 15 at
			// night, leads to 16.
			int animation = currentAnimationNo == 2 ? 1 : 16;
			
			// Talk frames are timed at 200 ms each. The talk loops as often as it takes to cover the
			// recording, and drawPattern ends it after animTalkRepeats + 1 loops: a 4500 ms recording
			// with a 4-frame talk animation gives ceil(4500/800) = 6 loops.
			animTalkRepeats = (int) Math.ceil(milisSound / (Consts.appAnimationFrames[animation].length * 200.0)) - 1;
			Log.e("==== REPEATS:", String.valueOf(animTalkRepeats));
			runAnimationNo(animation, 0, -1, 0);
			// runAnimationNo reloads the recording overlay only for 2 and 15, so it is cleared
			// here, otherwise it would stay drawn over the talk.
			recordingFrameBitmap = null;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Elapsed milliseconds since recording began, or -1 when no recording is running.
	 */
	public long recordingMilis() {
		if (startRecordingTime == null)
			return -1;
		
		Date currentDate = new Date();
		
		return currentDate.getTime() - startRecordingTime.getTime();
		
	}
	
	/**
	 * Replaces any player with a new one on an asset, with this view receiving its callbacks;
	 * prepareAsync runs after startDelayMillis and onPrepared starts playback. Only IOException is
	 * caught, for example for a missing asset, which leaves mp as a player with no source.
	 */
	public void createPlayer(String filename, int startDelayMillis) {
		try {
			if (mp != null)
				mp.release();
			mp = null;
			mp = new MediaPlayer();
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			AssetFileDescriptor descriptor = context.getAssets().openFd(filename);
			if (mp != null && descriptor != null) {
				mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				mp.setVolume(volume, volume);
				Log.e("Prepare", "prepare");
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mp.prepareAsync();
						
					}
				}, startDelayMillis);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	/**
	 * Chains animations when a sound ends: 6 goes to 7 (sound 22), then to 8 (sounds 23 to 30),
	 * then to idle; 12 goes to 13 (sound 37), then to idle; and 14 repeats with sound 38.
	 * Animations 8 to 13 first ask the listener to show an advert.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (currentAnimation >= 8 && currentAnimation <= 13)
			onShowAdvListener.OnShowAdv(currentAnimation);
		if (currentAnimation == 6) {
			runAnimationNo(7, 0, 22, 0);
			// Clearing it cancels a follow-up sound that drawPattern may still have waiting.
			preserveCurrentAnim = -1;
		} else if (currentAnimation == 7) {
			Random r = new Random();
			runAnimationNo(8, 0, r.nextInt(8) + 23, 0);
			preserveCurrentAnim = -1;
		} else if (currentAnimation == 12) {
			runAnimationNo(13, 0, 37, 0);
			preserveCurrentAnim = -1;
		} else if (currentAnimation == 14) {
			runAnimationNo(14, 0, 38, 0);
			preserveCurrentAnim = -1;
		} else {
			runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("error", "Error");
		// Returning false makes MediaPlayer go on to call onCompletion.
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// These OnGestureListener methods do nothing; gestures reach proccessTap through the
		// SimpleOnGestureListener set up in initApplication.
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Called when the purchase region is tapped during animation 9.
	 */
	public interface OnBuyRequestListener {
		
		void OnBuyRequest();
	}
	
	/**
	 * Called after each runAnimationNo with the new animation number.
	 */
	public interface OnAnimationChangedListener {
		
		void OnAnimationChanged(int animationNo);
	}
	
	/**
	 * Called when a sound from animations 8 to 13 completes, before the next animation starts.
	 */
	public interface OnShowAdvListener {
		
		void OnShowAdv(int animationNo);
	}
	
}
