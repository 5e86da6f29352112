/*
 * Shows either one file or every regular file in that file's folder, in sorted order. Images go to
 * an ImageView, while sound and video play through a VideoView with a MediaController. Deferred
 * steps run through a Handler: onCreate posts a play message and a delayed fullscreen message.
 * playFile first releases the previous file, then classifies the new one with getFileType, which
 * also sets showMediaController. The shared index into files drives previous/next wrap-around and
 * the caption.
 */
package com.meldaro.kidsshell.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.FileUtils;
import com.meldaro.kidsshell.whisperartsapps.TrackableActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Plays sound/images/video, allows navigation through files. Displays in fullscreen mode
 */
public class MediaPlayerActivity extends TrackableActivity {

  public static final String EXTRA_SINGLE_FILE = "extra_single_file";
  public static final String EXTRA_FILE_NAME = "extra_file_name";
  private static final int MESSAGE_PLAY_FILE = 0;
  private static final int IMAGE_DELAY = 5000;
  private static final int MESSAGE_SHOW_AUDIO_IMAGE = 1;
  private static final int MESSAGE_PLAY_NEXT_FILE = 2;
  private static final int MESSAGE_SET_FULLSCREEN = 3;

  /**
   * In browse mode this holds the folder's regular files in sorted order; in single-file mode it
   * holds exactly one entry.
   */
  private File[] files;
  private int index = 0;
  private boolean isSingleFile;
  /**
   * getFileType sets this to true for sound and video. The controller's hide() override and
   * playFile both read it to decide whether the controller stays visible.
   */
  private boolean showMediaController;
  /**
   * Set by onPause in browse mode, so that onResume replays the file that was released.
   */
  private boolean released;

  private ImageView mediaImage;
  private VideoView mediaVideo;
  private Bitmap bitmap;

  private MediaController mediaController;
  private TextView description;
  private View previous;
  private View next;
  private View panel;
  private CheckBox autoPlayCheckBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_player);
    getSupportActionBar().hide();

    isSingleFile = getIntent().getExtras().getBoolean(EXTRA_SINGLE_FILE);
    String fileName = getIntent().getExtras().getString(EXTRA_FILE_NAME);
    initViews();

    if (isSingleFile) {
      files = new File[1];
      previous.setVisibility(View.GONE);
      next.setVisibility(View.GONE);
      files[0] = new File(fileName);
      index = 0;
    } else {
      File parent = new File(fileName).getParentFile();
      files = parent.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.isFile();
        }
      });
      // File's natural order compares path names, so previous/next walk the folder in path order.
      Arrays.sort(files);
      // Finds the starting position by an exact absolute-path match. If nothing matches, index
      // stays 0 and the first file is shown.
      for (int i = 0; i < files.length; i++) {
        if (files[i].getAbsolutePath().equals(fileName)) {
          index = i;
        }
      }
      previous.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Cancels any pending switch to fullscreen, so the arrows stay visible while the user
          // navigates.
          handler.removeMessages(MESSAGE_SET_FULLSCREEN);
          playPreviousFile();
        }
      });
      next.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handler.removeMessages(MESSAGE_SET_FULLSCREEN);
          playNextFile();
        }
      });
    }

    findViewById(R.id.media_content).setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          onBackPressed();
          result = true;
        }
        return result;
      }
    });
    findViewById(R.id.media_content).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handler.removeMessages(MESSAGE_SET_FULLSCREEN);
        // A tap toggles the overlay. If the panel is showing, everything is hidden now; otherwise
        // the caption and arrows appear, plus the controller only for sound or video.
        if (panel.getVisibility() == View.VISIBLE) {
          handler.sendEmptyMessage(MESSAGE_SET_FULLSCREEN);
        } else {
          description.setVisibility(View.VISIBLE);
          panel.setVisibility(View.VISIBLE);
          if (showMediaController) {
            mediaController.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    // Show first file
    handler.sendEmptyMessage(MESSAGE_PLAY_FILE);
    // After 2 seconds the overlay hides, unless a tap or arrow press removes this message first.
    handler.sendEmptyMessageDelayed(MESSAGE_SET_FULLSCREEN, 2000);
  }

  private void setFullscreen() {
    description.setVisibility(View.GONE);
    panel.setVisibility(View.GONE);
    mediaController.setVisibility(View.INVISIBLE);
  }

  /**
   * Moves back with wrap-around, e.g. index 0 of 3 files becomes 2. It keeps stepping back past
   * files FileUtils does not support.
   */
  private void playPreviousFile() {
    index--;
    if (index < 0) {
      index = files.length - 1;
    }
    if (!FileUtils.isMediaFileSupported(files[index].getName())) {
      playPreviousFile();
      return;
    }
    playFile(files[index]);
  }

  /**
   * Moves forward with wrap-around, e.g. index 2 of 3 becomes 0. Unsupported files are skipped
   * because playFile calls back here.
   */
  private void playNextFile() {
    index++;
    if (index >= files.length) {
      index = 0;
    }
    playFile(files[index]);
  }

  private void initViews() {
    description = (TextView) findViewById(R.id.media_description);
    panel = findViewById(R.id.arrow_buttons);
    previous = findViewById(R.id.arrow_previous);
    next = findViewById(R.id.arrow_next);

    mediaImage = (ImageView) findViewById(R.id.media_image);
    mediaVideo = (VideoView) findViewById(R.id.media_video);

    autoPlayCheckBox = (CheckBox) findViewById(R.id.media_autoplay);
    if (isSingleFile) {
      autoPlayCheckBox.setChecked(false);
      autoPlayCheckBox.setVisibility(View.GONE);
    } else {
      autoPlayCheckBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Turning auto-play on mid-file advances an image after 1 second. Sound or video
          // advances at once only if it is not playing; otherwise the completion listener advances
          // later. Turning auto-play off cancels any pending advance.
          if (autoPlayCheckBox.isChecked()) {
            String fileName = files[index].getName();
            if (FileUtils.isImage(fileName)) {
              handler.sendEmptyMessageDelayed(MESSAGE_PLAY_NEXT_FILE, 1000);
            } else if (FileUtils.isSound(fileName) || FileUtils.isVideo(fileName)) {
              if (!mediaVideo.isPlaying()) {
                handler.sendEmptyMessage(MESSAGE_PLAY_NEXT_FILE);
              }
            }
          } else {
            handler.removeMessages(MESSAGE_PLAY_NEXT_FILE);
          }
        }
      });
    }
    // This override re-shows the controller whenever it would hide while showMediaController is
    // true. It also routes Back to onBackPressed.
    mediaController = new MediaController(this) {
      @Override
      public void hide() {
        // keep the controller shown for audio/video
        if (showMediaController) {
          show();
        } else {
          super.hide();
        }
      }

      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          onBackPressed();
          result = true;
        } else {
          result = super.dispatchKeyEvent(event);
        }
        return result;
      }
    };
    mediaController.setMediaPlayer(mediaVideo);
    mediaVideo.setMediaController(mediaController);
    mediaVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // The 10 ms timeout makes hide() run almost at once, which the override turns into a
        // re-show for sound and video.
        mediaController.show(10);
      }
    });
    mediaVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (autoPlayCheckBox.isChecked()) {
          playNextFile();
        }
      }
    });
  }

  /**
   * All deferred work runs here on the main thread. cleanPreviousFile and the click handlers
   * remove messages by type to cancel stale steps.
   */
  private Handler handler = new Handler() {
    @Override
    public void dispatchMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_PLAY_FILE:
          playFile(files[index]);
          break;

        case MESSAGE_SHOW_AUDIO_IMAGE:
          mediaImage.setVisibility(View.VISIBLE);
          break;

        case MESSAGE_PLAY_NEXT_FILE:
          playNextFile();
          break;

        case MESSAGE_SET_FULLSCREEN:
          setFullscreen();
          break;
      }
    }
  };

  private void playFile(File file) {
    cleanPreviousFile();

    String fileName = file.getName();
    // The caption is 1-based, e.g. index 0 of 5 files with a.jpg gives "1/5 a.jpg".
    description.setText((index + 1) + "/" + files.length + " " + fileName);

    // This must run before the controller visibility below, because it updates showMediaController
    // for this file.
    FileTypes fileType = getFileType(fileName);

    mediaVideo.setVisibility(View.GONE);
    mediaImage.setVisibility(View.GONE);

    mediaController.setVisibility(showMediaController ? View.VISIBLE : View.INVISIBLE);
    mediaController.hide();

    switch (fileType) {
      case IMAGE: {
        mediaImage.setVisibility(View.VISIBLE);
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        mediaImage.setImageBitmap(bitmap);
        if (autoPlayCheckBox.isChecked()) {
          handler.sendEmptyMessageDelayed(MESSAGE_PLAY_NEXT_FILE, IMAGE_DELAY);
        }
        break;
      }
      case SOUND: {
        // There is no break here: sound falls through into the VIDEO case so the VideoView plays
        // it. The audio picture is made visible 10 ms later by the handler.
        handler.sendEmptyMessageDelayed(MESSAGE_SHOW_AUDIO_IMAGE, 10);
        mediaImage.setImageResource(R.drawable.media_audio);
      }
      case VIDEO: {
        mediaVideo.setVisibility(View.VISIBLE);
        mediaVideo.setVideoURI(Uri.fromFile(file));
        mediaVideo.start();
        break;
      }
      case UNSUPPORTED:
        // Unsupported files are handed to playNextFile, which advances the index and calls
        // playFile again.
        playNextFile();
        break;

      default:
        throw new IllegalArgumentException("Unknown file type: " + fileName);
    }
  }

  private FileTypes getFileType(String fileName) {
    FileTypes result;

    if (FileUtils.isImage(fileName)) {
      showMediaController = false;
      result = FileTypes.IMAGE;

    } else if (FileUtils.isSound(fileName)) {
      showMediaController = true;
      result = FileTypes.SOUND;

    } else if (FileUtils.isVideo(fileName)) {
      showMediaController = true;
      result = FileTypes.VIDEO;

    } else {
      showMediaController = false;
      result = FileTypes.UNSUPPORTED;
    }

    return result;
  }

  private void cleanPreviousFile() {
    // Drops pending audio-image and auto-advance messages, so they cannot act on the next file.
    handler.removeMessages(MESSAGE_SHOW_AUDIO_IMAGE);
    handler.removeMessages(MESSAGE_PLAY_NEXT_FILE);

    if (mediaVideo.isPlaying()) {
      mediaVideo.stopPlayback();
    }
    if (bitmap != null) {
      mediaImage.setImageDrawable(null);
      // The bitmap is detached from the view before it is recycled, so the view never draws a
      // recycled bitmap.
      bitmap.recycle();
      bitmap = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (!isSingleFile) {
      cleanPreviousFile();
      released = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first file is shown by onCreate; after a pause the released one is shown again.
    if (released) {
      released = false;
      handler.sendEmptyMessage(MESSAGE_PLAY_FILE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cleanPreviousFile();

    mediaController.hide();
  }

  /**
   * Back button lets the MediaController hide and closes the player
   */
  @Override
  public void onBackPressed() {
    // Clearing the flag lets the controller's hide() override actually hide before the activity
    // finishes.
    showMediaController = false;
    finish();
  }

  enum FileTypes {SOUND, VIDEO, IMAGE, UNSUPPORTED}
}
