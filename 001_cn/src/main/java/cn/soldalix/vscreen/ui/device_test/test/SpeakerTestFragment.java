/*
 * Speaker check screen: the left and right buttons each queue a handler message 300 ms ahead. When
 * the message fires, playClip sets the music stream volume and plays the matching asset clip
 * through a new MediaPlayer. Pass, fail and close still go through the base onClick. Only one
 * player exists at a time, because each clip start and onDestroyView release the previous one
 * first.
 */
package cn.soldalix.vscreen.ui.device_test.test;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.soldalix.vbox.R;

/**
 * 描述：扬声器测试
*/
public class SpeakerTestFragment extends BaseTestFragment implements Handler.Callback {
	/**
	 * Handler message codes, kept apart from the channel numbers 0 and 1 that playClip takes.
	 */
	private static final int LEFT_CHANNEL_MESSAGE_CODE = 100;
	private static final int RIGHT_CHANNEL_MESSAGE_CODE = 101;
	private static final int LEFT_CHANNEL = 0;
	private static final int RIGHT_CHANNEL = 1;

	private Button leftButton;
	private Button rightButton;
	private Handler handler;
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;

	private final String[] leftClips = new String[]{"you_left.mp3"};         // 左耳机音频段
	private final String[] rightClips = new String[]{"you_right.mp3"};      // 右耳机音频段

	/**
	 * When true, the stream is set to half its maximum, rounded down by integer division (a
	 * maximum of 15 gives 7); when false, it is set to the maximum.
	 */
	private boolean halfVolume = false;

	private void playClip(int channel) {
		// Stops and frees any earlier clip, so left and right never play over each other.
		releasePlayer();
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (halfVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2, AudioManager.FLAG_PLAY_SOUND);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_PLAY_SOUND);
		}
		try {
			mediaPlayer = new MediaPlayer();

			// A channel other than the two constants leaves clip null.
			String clip = null;
			if (channel == LEFT_CHANNEL) {
				clip = leftClips[0];
			} else if (channel == RIGHT_CHANNEL) {
				clip = rightClips[0];
			}

			AssetFileDescriptor afd = getContext().getAssets().openFd(clip);
			if (afd == null) {
				return;
			}
			// The offset and length select the clip's bytes inside the asset container rather than
			// the whole descriptor.
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startSpeakerTest() {
		setTitle(getString(R.string.test_speaker_tips));
		handler = new Handler(this);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			// stop is called only while the clip is playing; release then frees the player in
			// every case.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void bindViews(View view) {
		super.bindViews(view);
		leftButton = (Button) view.findViewById(R.id.leftVocalTractBtnId);
		leftButton.setOnClickListener(this);
		rightButton = (Button) view.findViewById(R.id.rightVocalTractBtnId);
		rightButton.setOnClickListener(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case LEFT_CHANNEL_MESSAGE_CODE:
				playClip(LEFT_CHANNEL);
				break;
			case RIGHT_CHANNEL_MESSAGE_CODE:
				playClip(RIGHT_CHANNEL);
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startSpeakerTest();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int what = -1;
		final int id = v.getId();
		if (id == R.id.leftVocalTractBtnId) {
			if (handler != null) {
				// Dropping a still-pending message for the same channel before queuing a new one
				// means rapid clicks within 300 ms play the clip once, 300 ms after the last
				// click.
				if (handler.hasMessages(LEFT_CHANNEL_MESSAGE_CODE)) {
					handler.removeMessages(LEFT_CHANNEL_MESSAGE_CODE);
				}
			}
			what = LEFT_CHANNEL_MESSAGE_CODE;
		} else if (id == R.id.rightVocalTractBtnId) {
			if (handler != null) {
				if (handler.hasMessages(RIGHT_CHANNEL_MESSAGE_CODE)) {
					handler.removeMessages(RIGHT_CHANNEL_MESSAGE_CODE);
				}
			}
			what = RIGHT_CHANNEL_MESSAGE_CODE;
		}
		if (what != -1) {
			handler.sendEmptyMessageDelayed(what, 300);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_speaker_test, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		releasePlayer();
	}
}
