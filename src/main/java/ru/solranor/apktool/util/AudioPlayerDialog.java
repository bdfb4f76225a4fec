/*
 * Plays an audio file in a dialog and lets the user step through the other audio files of the same
 * folder. The constructor lists and sorts the folder's audio files, finds where the opened file
 * sits among them and prepares a MediaPlayer. show() builds the dialog, and its show listener
 * starts playback and a self-rescheduling progress task on a Handler. The prev and next buttons
 * swap in a new player through navigate, while the seek bar, the play/pause button and the
 * completion listeners all act on the shared player field. Cancelling the dialog sets the stopped
 * flag and releases the player, which ends the progress loop.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktoolX.R;

public class AudioPlayerDialog {

    private Context context;
    private MediaPlayer player;
    private List<File> files;
    /**
     * Position of currentFile in files; it stays 0 when the folder listing is empty or the file is
     * not among the accepted audio files.
     */
    private int index;
    /**
     * Set once the dialog is cancelled and never cleared; the progress task checks it before each
     * update.
     */
    private boolean stopped = false;
    private File currentFile;
    private SeekBar progressBar;
    private Handler handler;
    /**
     * Taken from the dialog's positive button in the show listener, so it is null until the dialog
     * is on screen.
     */
    private Button playPauseButton;
    private TextView titleView;
    /**
     * Delay in milliseconds between progress updates, so about 66 updates per second.
     */
    private final long intervalMs = 15;

    public AudioPlayerDialog(Context context, File file) {
        this.context = context;
        currentFile = file;
        files = new ArrayList<File>();
        index = 0;
        // Fills files and sets index from the folder that holds the opened file.
        loadFiles(currentFile.getParentFile());
        handler = new Handler();
        // MediaPlayer.create returns a prepared player, or null when the file cannot be opened;
        // with null the error is shown here, and later player calls fail inside their try blocks.
        player = MediaPlayer.create(this.context, Uri.fromFile(currentFile));
        if (player != null) {
            player.setOnCompletionListener(new CompletionResetListener());
        } else {
            String message = this.context.getString(R.string.error);
            Messages.show(this.context, message);
            new SpannableString(message)
              .setSpan(new ForegroundColorSpan(ColorUtils.getColor(this.context, R.color.dark_red)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void loadFiles(File dir) {
        // Only regular files with an accepted extension are listed; listFiles returns null when
        // dir cannot be read, which is treated like an empty folder.
        File[] audioFiles = dir.listFiles(new AudioFileFilter());
        if (audioFiles == null || audioFiles.length <= 0) {
            return;
        }
        // The order comes from FileNameComparator, and index refers to positions in this sorted
        // order.
        Arrays.sort(audioFiles, new FileNameComparator(context, dir));
        for (int i = 0; i < audioFiles.length; i++) {
            // Records where the opened file landed after sorting.
            if (currentFile.equals(audioFiles[i])) index = i;
            files.add(i, audioFiles[i]);
        }
    }

    /**
     * Steps index by one with wrap-around, swaps in a new player for that file and updates the
     * name, counter and progress views. Example with 3 files: forward from index 2 gives 3, which
     * wraps to 0; back from 0 gives -1, which wraps to 2. Only the prev/next buttons call it, and
     * show() wires them only when there are at least two files, so files.get(index) always finds
     * an element.
     */
    private void navigate(boolean forward, TextView nameView, TextView count) {
        if (forward) {
            index++;
            if (index >= files.size()) index = 0;
        } else {
            index--;
            if (index < 0) index = files.size() - 1;
        }
        boolean wasPlaying = false;
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
                wasPlaying = true;
            }
            // The old player is released before the new one is created, so it must not be used
            // after this point.
            this.player.release();
        }
        currentFile = files.get(index);
        nameView.setText(currentFile.getName());
        // The counter is one-based, e.g. index 0 of 4 files shows [1/4].
        count.setText(String.format("[%d/%d]", new Integer(index + 1), new Integer(files.size())));
        try {
            // A null result and an exception both leave player null and lead to the error branch
            // below.
            this.player = MediaPlayer.create(context, Uri.fromFile(currentFile));
        } catch (Exception e) {
            this.player = null;
        }
        if (this.player != null) {
            this.player.setOnCompletionListener(new PlayerCompletionListener());
            try {
                // Keep playing the next track only if the previous one was playing
                if (wasPlaying) {
                    this.player.start();
                    playPauseButton.setText(R.string.pause);
                } else {
                    playPauseButton.setText(R.string.play);
                }
                this.progressBar.setProgress(0);
                // The seek bar range is the track length in milliseconds, the same unit the
                // progress task writes.
                this.progressBar.setMax(this.player.getDuration());
                handler.postDelayed(progressTask, intervalMs);
            } catch (Exception e) {
                String message = context.getString(R.string.error);
                Messages.show(context, message);
                SpannableString ss2 = new SpannableString(message);
                ss2.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The error text replaces the time display in red.
                titleView.setText(ss2);
                playPauseButton.setText(R.string.play);
            }
        } else {
            String message = context.getString(R.string.error);
            Messages.show(context, message);
            SpannableString ss2 = new SpannableString(message);
            ss2.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(ss2);
            playPauseButton.setText(R.string.play);
        }
    }

    /**
     * Inflates the player layout, fills the name and the counter, and shows a dialog that cannot
     * be cancelled in the usual way; its buttons are wired in the show listener.
     */
    public void show() {
        View view = LayoutInflater.from(this.context)
          .inflate(R.layout.player, null);
        TextView nameView = (TextView) view.findViewById(R.id.playerTextView1);
        titleView = (TextView) view.findViewById(R.id.playerTextView2);
        progressBar = (SeekBar) view.findViewById(R.id.playerSeekBar1);
        progressBar.setOnSeekBarChangeListener(new ProgressSeekListener());
        nameView.setText(currentFile.getName());
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.playerLinearLayout1);
        Button prev = (Button) view.findViewById(R.id.playerButton1);
        Button next = (Button) view.findViewById(R.id.playerButton2);
        TextView count = (TextView) view.findViewById(R.id.playerTextView3);
        if (files.size() > 1) {
            ll.setVisibility(View.VISIBLE);
            PrevNextClickListener onClick = new PrevNextClickListener(nameView, count);
            prev.setOnClickListener(onClick);
            next.setOnClickListener(onClick);
            count.setText(String.format("[%d/%d]", new Integer(index + 1), new Integer(files.size())));
        } else {
            ll.setVisibility(View.GONE);
        }
        // The buttons get null listeners here and real ones in PlayerShowListener; a listener set
        // directly on the button view replaces the dialog's own handler, so pressing play/pause
        // does not close the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context)
          .setTitle(R.string.player)
          .setView(view)
          .setCancelable(false)
          .setPositiveButton(R.string.play, (DialogInterface.OnClickListener) null)
          .setNeutralButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
          .create();
        // Since the dialog is not cancelable, BackKeyListener handles back by cancelling it, which
        // lets the cancel listener stop the player.
        dialog.setOnKeyListener(new BackKeyListener());
        dialog.setOnShowListener(new PlayerShowListener(dialog));
        dialog.setOnCancelListener(new StopOnCancelListener());
        dialog.show();
    }

    // Updates the position text and seek bar, rescheduling itself until the dialog is cancelled
    class ProgressUpdater implements Runnable {

        /**
         * The loop ends when stopped is set or when a player call throws, e.g. on a released or
         * null player, because the repost is then skipped.
         */
        public void run() {
            if (stopped) return;
            try {
                long duration = player.getDuration();
                long currentPosition = player.getCurrentPosition();
                // Shows the position and the length as "current / total" through
                // StringUtils.formatTime.
                titleView.setText(new StringBuffer()
                  .append(new StringBuffer().append(StringUtils.formatTime(currentPosition, false)).append(" / ").toString())
                  .append(StringUtils.formatTime(duration, false)).toString());
                // The position in milliseconds fits the seek bar max that was set from
                // getDuration.
                progressBar.setProgress((int) currentPosition);
                handler.postDelayed(this, intervalMs);
            } catch (Exception e) {
            }
        }
    }

    class PrevNextClickListener implements View.OnClickListener {

        private final TextView nameView;
        private final TextView countView;

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view id.
            switch(v.getId()) {
                case R.id.playerButton1: {
                    navigate(false, nameView, countView);
                    break;
                }
                case R.id.playerButton2: {
                    navigate(true, nameView, countView);
                    break;
                }
            }
        }

        public PrevNextClickListener(TextView nameView, TextView countView) {
            this.nameView = nameView;
            this.countView = countView;
        }
    }

    class CompletionResetListener implements MediaPlayer.OnCompletionListener {

        /**
         * When a track ends it rewinds to the start and resets the bar and the button to the play
         * state, without moving on to another file.
         */
        public void onCompletion(MediaPlayer mp) {
            try {
                player.seekTo(0);
                progressBar.setProgress(0);
                playPauseButton.setText(R.string.play);
            } catch (Exception e) {
            }
        }
    }

    class PlayerShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        @Override
        public void onShow(DialogInterface dialog) {
            // The dialog's buttons exist only once it is shown, which is why they are looked up
            // here.
            playPauseButton = (Button) this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            playPauseButton.setOnClickListener(new PlayPauseClickListener());
            this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DismissClickListener(this.dialog));
            try {
                // Playback starts on show; a null player from the constructor throws here, and the
                // error is shown instead.
                player.start();
                progressBar.setProgress(0);
                progressBar.setMax(player.getDuration());
                handler.postDelayed(progressTask, intervalMs);
                playPauseButton.setText(R.string.pause);
            } catch (Exception e) {
                String message = context.getString(R.string.error);
                Messages.show(context, message);
                SpannableString ss2 = new SpannableString(message);
                ss2.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, message.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(ss2);
                playPauseButton.setText(R.string.play);
            }
        }

        public PlayerShowListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        class PlayPauseClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {
                    // Toggles by the player's own state, not by the button text.
                    if (player.isPlaying()) {
                        player.pause();
                        playPauseButton.setText(R.string.play);
                    } else {
                        player.start();
                        playPauseButton.setText(R.string.pause);
                    }
                } catch (Exception e) {
                    String message = context.getString(R.string.error);
                    Messages.show(context, message);
                    SpannableString ss2 = new SpannableString(message);
                    ss2.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleView.setText(ss2);
                    playPauseButton.setText(R.string.play);
                }
            }
        }

        class DismissClickListener implements View.OnClickListener {

            private final AlertDialog dialog;

            public DismissClickListener(AlertDialog dialog) {
                this.dialog = dialog;
            }

            public void onClick(View view) {
                // Uses cancel() rather than dismiss() so that StopOnCancelListener runs and the
                // player is released.
                dialog.cancel();
            }
        }
    }

    class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * True only while the user drags the thumb.
         */
        private boolean tracking = false;

        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            try {
                // Seeks only during a drag, so setProgress calls from the progress task and the
                // resets do not feed back into seekTo.
                if (tracking) player.seekTo(progress);
            } catch (Exception e) {
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
        }
    }

    class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

        /**
         * Does the same reset as the first player's listener; it is attached to each player
         * created by navigate.
         */
        public void onCompletion(MediaPlayer mp) {
            try {
                player.seekTo(0);
                progressBar.setProgress(0);
                playPauseButton.setText(R.string.play);
            } catch (Exception e) {
            }
        }
    }

    class BackKeyListener implements DialogInterface.OnKeyListener {

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Reacts to back only on key release and ignores cancelled key events, then cancels
            // the dialog so the player is stopped; other keys fall through to default handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                dialog.cancel();
                return true;
            }
            return false;
        }
    }

    class AudioFileFilter implements FileFilter {

        public boolean accept(File file) {
            String name = file.getName();
            // Lower-casing makes the extension check case-insensitive, e.g. SONG.MP3 is accepted.
            name = name.toLowerCase();
            return file.isFile()
              && (name.endsWith(".mp3")
              || name.endsWith(".wav")
              || name.endsWith(".ogg")
              || name.endsWith(".amr")
              || name.endsWith(".awb"));
        }
    }

    class StopOnCancelListener implements DialogInterface.OnCancelListener {

        public void onCancel(DialogInterface dialog) {
            // Set first so a pending progress task returns without touching the player being
            // released.
            stopped = true;
            try {
                // stop() is called only while playing, and the player is released either way.
                // With a null player the exception is swallowed.
                if (player.isPlaying()) player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One Runnable is shared by the show listener and navigate; field initializers run before the
     * constructor body, so it exists by the time either posts it.
     */
    private Runnable progressTask = new ProgressUpdater();
}
