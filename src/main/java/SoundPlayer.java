/*
 * Plays one short sound clip, and optionally a tone and vibration, using the platform media API.
 * prepare builds a single shared instance on its first call. It picks the file extension and MIME
 * type from defaultFormat and reads the whole resource into memory. On every call it then passes
 * the instance, a Runnable, to AppSettings.startLowPriorityThread. run replaces any earlier Player
 * with a new one fed from the cached bytes, sets its volume and starts it. The instance is
 * registered as the listener, so playerUpdate frees the Player when the media ends.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Воспроизведение звука.
 */
public final class SoundPlayer implements Runnable, PlayerListener {
    /** Текущий экземпляр проигрывателя. */
    public static SoundPlayer instance;
    /** Формат звукового файла по умолчанию (1 - MIDI, 2 - MP3, иначе WAV). */
    public static int defaultFormat = 2;
    /** Уровень громкости по умолчанию. */
    public static int defaultVolume = 80;
    /** Текущий проигрыватель. */
    private Player player;
    /** Путь к медиафайлу. */
    private String mediaPath;
    /** Формат звукового файла. */
    private int format;
    /** Уровень громкости. */
    private int volume;
    /** Медиаданные. */
    private byte[] mediaData;
    /** Тип файла. */
    private String mimeType;

    /**
     * При первом вызове создаёт проигрыватель и загружает медиаданные, затем передаёт его на запуск (synchronized).
     */
    public static synchronized void prepare() {
        // Only the first call builds and loads the clip; later calls reuse the cached bytes and
        // only launch playback again.
        if (SoundPlayer.instance == null) {
            SoundPlayer.instance = new SoundPlayer();
            final SoundPlayer player = SoundPlayer.instance;
            player.format = SoundPlayer.defaultFormat;
            player.volume = SoundPlayer.defaultVolume;
            player.mediaPath = "/media/oki";
            String path;
            // defaultFormat is read only here, so changing it later does not affect the existing
            // instance; for example, 2 gives "/media/oki.mp3" with audio/mpeg.
            if (player.format == 1) {
                path = StringUtil.concat(player.mediaPath, ".mid");
                player.mimeType = "audio/midi";
            } else if (player.format == 2) {
                path = StringUtil.concat(player.mediaPath, ".mp3");
                player.mimeType = "audio/mpeg";
            } else {
                path = StringUtil.concat(player.mediaPath, ".wav");
                player.mimeType = "audio/x-wav";
            }
            InputStream inputStream = null;
            try {
                inputStream = AppSettings.getResource(path);
                // If the lookup or available() throws, mediaData stays null and run skips
                // playback.
                player.mediaData = new byte[inputStream.available()];
                inputStream.read(player.mediaData);
            } catch (Exception e) {
                // Игнорируем ошибки загрузки музыки.
            } finally {
                AppSettings.closeQuietly(inputStream);
            }
        }
        // Called even when loading failed, so the vibration in run can still happen.
        AppSettings.startLowPriorityThread(SoundPlayer.instance, 1);
    }

    /**
     * Воспроизводит системный тон (synchronized).
     */
    public static synchronized void playTone() {
        // Bit value 1 of effectFlags enables vibration for tones; run checks bit value 2 for the
        // sound file.
        if ((AppSettings.effectFlags & 1) != 0) {
            App.vibrateFor(AppSettings.toneEffectDuration);
        }
        if (AppSettings.toneEnabled) {
            try {
                // The tone plays at half the default volume, so 80 gives 40.
                Manager.playTone(AppSettings.toneNote, AppSettings.toneDuration, defaultVolume / 2);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Воспроизводит звуковой файл.
     */
    public final synchronized void run() {
        // Vibrates only for the current shared instance, and only while App.instance exists.
        if (App.instance != null && this == instance && (AppSettings.effectFlags & 2) != 0) {
            App.vibrate(AppSettings.soundEffectDuration);
        }
        if (this.format != 0 && this.mediaData != null) {
            // Releases the previous Player first, so a repeat call restarts the sound instead of
            // leaving the old Player open.
            this.releasePlayer();
            try {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.mediaData), this.mimeType);
                this.player.realize();
                // Registering here makes END_OF_MEDIA reach playerUpdate, which frees the Player.
                this.player.addPlayerListener(this);
                final VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(this.volume);
                }
                // A failed prefetch is ignored and start is still attempted.
                try {
                    this.player.prefetch();
                } catch (Exception ignored) {
                }
                this.player.start();
            } catch (Exception e) {
                // Игнорируем ошибки воспроизведения.
            }
        }
    }

    /**
     * Останавливает и освобождает текущий проигрыватель (synchronized).
     */
    private synchronized void releasePlayer() {
        try {
            if (this.player != null) {
                // Each check reads the state again, so one call can step a Player from STARTED
                // through PREFETCHED and REALIZED down to CLOSED.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }
                if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) {
                    this.player.close();
                }
                // With forceRelease set, stop, deallocate and close are repeated on an already
                // closed Player; any exception is swallowed.
                if (this.player.getState() == Player.CLOSED && AppSettings.forceRelease) {
                    this.player.stop();
                    this.player.deallocate();
                    this.player.close();
                }
            }
        } catch (Exception ignored) {
        }
        // The field is cleared even when releasing threw.
        this.player = null;
    }

    /**
     * Обрабатывает события проигрывателя; по окончании воспроизведения освобождает его.
     */
    @Override
    public final void playerUpdate(Player source, String event, Object eventData) {
        // All other events are ignored.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            this.releasePlayer();
        }
    }
}
