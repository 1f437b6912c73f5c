/*
 * Plays one theme video, muted, through an Android MediaPlayer into the inherited surface holder,
 * or else into the texture view's surface. loadScheme reads a video element directly under
 * liveback, picks one of its sources at random, and records position and size as pixels or
 * percentages, which resize later turns into pixels. start prepares a player asynchronously,
 * onPrepared starts it and seeks to the saved position, and seek completion notifies the listener.
 * stop saves the position and releases the player. release also closes the video descriptor.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Plays a theme video into the inherited surface holder or texture view, muted, resuming where
 * the last stop left off.
 */
public class VideoLivebackDrawer extends Element implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener{
	
	/**
	 * Callback notified when the video has been started and seeked to its play position.
	 */
    public interface VideoStartListener {
		void onVideoStarted();
	}
	 
	/**
	 * Pixel size of the video, either given directly or derived by resize from the matching
	 * percentage; startVideoPlayback uses it as the surface's fixed size.
	 */
	private int videoWidth;
	private int videoHeight;
	private int x;
	private int y;
	private int xPercent;
	private int yPercent;
	private int widthPercent;
	private int heightPercent;
	/**
	 * Each flag decides whether resize overwrites the matching pixel field from its percentage
	 * field.
	 */
	private boolean xIsPercent = false;
	private boolean yIsPercent = false;
	private boolean widthIsPercent = false;
	private boolean heightIsPercent = false;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Descriptor of the chosen video, opened by loadScheme and closed only by release; prepare
	 * does nothing while it is null.
	 */
	private AssetFileDescriptor videoDescriptor;
	// Current play position
	private int playPosition = 0;
	private VideoStartListener listener;
	/**
	 * Fixed at construction: when true the player loops by itself, otherwise each completion goes
	 * to onCompletion.
	 */
	private final boolean useLooping;
	
	public VideoLivebackDrawer(Context context) {
		super(context);
		name = "video";

        // on SHW-M250 hardware the video is restarted from onCompletion instead of looping
        useLooping = !Build.HARDWARE.toUpperCase().startsWith("SHW-M250");
	}
	
	public void setVideoStartListener(VideoStartListener listener) {
		this.listener = listener;
	}
		
	/**
	 * Only percentage fields are recomputed. For example, a width of 1080 with xPercent 50 gives x
	 * = (int)(1080 * 0.5) = 540, while a pixel x stays unchanged.
	 */
	public void resize(int width, int height) {
		if (widthIsPercent || heightIsPercent || xIsPercent || yIsPercent) {
			if (xIsPercent) {
				x = (int) (width * (xPercent / 100.f)); 
			}
			if (yIsPercent) {
				y = (int) (height * (yPercent / 100.f));
			}
			if (widthIsPercent) {
				this.videoWidth = (int)(width * (widthPercent / 100.f));
			}
			if (heightIsPercent) {
				this.videoHeight = (int)(height * (heightPercent / 100.f));
			}
		}
	}
	
	public int getWidth() {
		return videoWidth;
	}
	
	public int getHeight() {
		return videoHeight;
	}

	@Override
	public void setBitmap(int index, Bitmap bitmap) {
		// no-op
	}
	
	// =========================================================
	// Interface Methods
	// =========================================================
	@Override
	public void apply() {
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

    /**
     * Reuses the existing player or creates one, and reset returns it to the idle state so a new
     * data source can be set, as onCompletion needs. Any exception is printed and the remaining
     * steps are skipped, so onPrepared is not reached for that attempt.
     */
    private void prepare() {
        if (videoDescriptor == null){
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        final MediaPlayer mp = mediaPlayer;
        mp.reset();
        try {
            // Offset and length limit playback to the asset's slice of the shared file descriptor.
            mp.setDataSource(videoDescriptor.getFileDescriptor(), videoDescriptor.getStartOffset(), videoDescriptor.getLength());
            mp.setVolume(0, 0);

            if (useLooping) {
                mp.setLooping(true);
            } else {
                mp.setOnCompletionListener(this);
            }
            // The SurfaceView's holder, or else the surface of the TextureView.
            if (surfaceHolder != null)
                mp.setDisplay(surfaceHolder);
            else if (textureView != null)
                mp.setSurface(new Surface(textureView.getSurfaceTexture()));
            mp.setOnPreparedListener(this);
            mp.setOnSeekCompleteListener(this);
            // Returns at once. Playback begins only in onPrepared, which is why start does not
            // call the player's start itself.
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void stop() {
		LivebackLog.logDebug("[VideoLivebackDrawer]pause mediaPlayer=" + mediaPlayer);
		super.stop();
		if (mediaPlayer != null) {
			final MediaPlayer mp = mediaPlayer;
			// The position is saved only while playing. If stop arrives during preparation,
			// playPosition keeps its earlier value.
			if (mp.isPlaying()) {
				playPosition = mp.getCurrentPosition();
				mp.stop();
			}
			LivebackLog.logDebug("[VideoLivebackDrawer]pause stop Media player playPosition=" + playPosition);
			mp.setDisplay(null);
			mp.release();
			// Clearing the field makes the next prepare build a fresh player.
			mediaPlayer = null;
		}
	}
	
	@Override
	public void start() {
		LivebackLog.logDebug("[VideoLivebackDrawer]resume playPosition=" + playPosition);
		super.start();
		// Because stop released the player, every start goes through a full prepare.
		prepare();
	}
	
	@Override
	public void release() {
		LivebackLog.logDebug("[VideoLivebackDrawer]recycle");
		if (mediaPlayer != null) {
			final MediaPlayer mp = mediaPlayer;
			mp.stop();		
			mp.setDisplay(null);
			mp.release();
			mediaPlayer = null;
		}
		// With the descriptor closed and cleared, a later start does nothing until loadScheme
		// opens a video again.
		if (videoDescriptor != null) {
			try {
				videoDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			videoDescriptor = null;
		}
	}

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LivebackLog.logDebug("[VideoLivebackDrawer]onPrepared");
        startVideoPlayback();
    }

    private void startVideoPlayback() {
        LivebackLog.logDebug("[VideoLivebackDrawer]startVideoPlayback mCurPlayPosition=" + playPosition);
        // Makes the surface buffer match the configured video size rather than the view's size.
        if (surfaceHolder != null)
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        mediaPlayer.start();
        // Seeks after starting. The listener is told about the start only through this seek's
        // completion.
        mediaPlayer.seekTo(playPosition);
    }

	// =========================================================
	// Parser Methods
	// =========================================================
	@Override
	public boolean loadScheme(XmlPullParser parser) {
		
		boolean rc = true;
		// Returns false without a theme, since video files are opened through it. The parser must
		// be positioned on the root tag, which is pushed as the first entry of the open-tag stack.
		if(theme == null) return false;
		
		ArrayList<String> groups = new ArrayList<String>();
		
		//remember root tag
		String groupName = parser.getName();
		LivebackLog.logVerbose("[VideoLivebackDrawer.loadScheme]<" + groupName + ">");
		
		groups.add(groupName);
		
		//parsing start
		do {
			try {
				final int eventType = parser.getEventType();
				final String tag = parser.getName();
				final String parentTag;
				
				if (eventType == XmlPullParser.START_TAG) {
                    // Only video tags are pushed, so any other nested start tag leaves the stack
                    // unchanged, and its end tag then fails the match below.
                    parentTag = groups.get(groups.size() - 1);
					if (tag.equals("video")) {
                        // A video element must be a direct child of liveback.
                        if(!parentTag.equals("liveback")) {
                            rc = LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            break;
                        }
						final int attrCount = parser.getAttributeCount();
						for(int i = 0; i < attrCount; i++) {
							
							//parse attribute
							String name = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							
							if(name.equals("x")) {
								// support percentage value for x, y, width, height 
								if(value.contains("%")) {
									xIsPercent  = true;
									// The number before the percent sign is parsed as an integer,
									// so "30%" gives 30.
									xPercent = Integer.parseInt(value.substring(0, value.indexOf("%")));
								} else {
									xIsPercent  = false;
									x = Integer.parseInt(value);
								}
							} else if(name.equals("y")) {
								if(value.contains("%")) {
									yIsPercent  = true;
									yPercent = Integer.parseInt(value.substring(0, value.indexOf("%")));
								} else {
									yIsPercent  = false;
									y = Integer.parseInt(value);
								}
							} else if(name.equals("src")) {
								// support several '|'-separated video resources
								ArrayList<String> videoList  = new ArrayList<String>();
								if(value == null) {
									return LivebackConstants.reportErrorAtLine("invalid attribute value : src must be declared", parser.getLineNumber());
								}
								// Splits on '|', so "a.mp4|b.mp4" gives two entries. If there are
								// no tokens at all, the raw value is used as the single entry.
								StringTokenizer stk = new StringTokenizer(value, "|");
								if (stk.hasMoreTokens() == false) {
									videoList.add(value);
								} else {
									while(stk.hasMoreTokens()) {
										videoList.add(stk.nextToken());
									}
								}
								
								// choose a video by random
								final String videoName = videoList.get((int)Math.round(Math.random() *
										(videoList.size()-1)));
								videoDescriptor = theme.openFileDescriptor(videoName);
								if(videoDescriptor == null) {
									return LivebackConstants.reportErrorAtLine("resource not found : " + videoName, parser.getLineNumber());
								}
							} else if(name.equals("width")) {
								if(value.contains("%")) {
									widthIsPercent  = true;
									widthPercent = Integer.parseInt(value.substring(0, value.indexOf("%")));
								} else {
									widthIsPercent  = false;
									videoWidth = Integer.parseInt(value);
								}
							} else if(name.equals("height")) {
								if(value.contains("%")) {
									heightIsPercent  = true;
									heightPercent = Integer.parseInt(value.substring(0, value.indexOf("%")));
								} else {
									heightIsPercent  = false;
									videoHeight = Integer.parseInt(value);
								}
							} else {
								// Any attribute other than x, y, src, width and height fails the
								// whole load at once.
								return LivebackConstants.reportErrorAtLine("unknown attribute " + name, parser.getLineNumber());
							}
						}
						
						LivebackLog.logVerbose("[VideoLivebackDrawer.loadScheme]<" + tag + ">");
						groups.add(tag);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					parentTag = groups.get(groups.size() - 1);
					LivebackLog.logVerbose("[VideoLivebackDrawer.loadScheme]</" + parser.getName() + ">");
					
					// Each end tag must close the tag on top of the stack, otherwise the scheme is
					// rejected.
					if(!parentTag.equals(parser.getName())) {
						LivebackLog.logVerbose("[VideoLivebackDrawer.loadScheme]loadScheme : not match tag!");
						rc = LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
						break;
					}
					
					groups.remove(groups.size() - 1);
				}
				// Advances the parser. Reaching the end of the document ends the loop with the
				// current result.
				if (parser.next() == XmlPullParser.END_DOCUMENT) {
					break;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				rc = LivebackConstants.reportError("unknown error");
				break;
			} catch (IOException e) {
				e.printStackTrace();
				rc = LivebackConstants.reportError("unknown error");
				break;
			}
		} while (true);
		groups.clear();
		
		return rc;
	}

	// =========================================================
	// Interface Methods
	// =========================================================
	@Override
	public void setOffset(float scale) {
		super.setOffset(scale);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Runs after each seek issued by startVideoPlayback, that is, once per preparation.
		if (listener != null){
			listener.onVideoStarted();
		}
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reached only when useLooping is false. It rewinds to the beginning and rebuilds the
        // player, so playback restarts from zero.
        playPosition = 0;
        prepare();
    }
}
