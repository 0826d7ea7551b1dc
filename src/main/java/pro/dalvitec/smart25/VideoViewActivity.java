/*
 * Plays one video whose file name arrives in the launching intent's "fName" extra. A copy in the
 * app's external Movies folder is played directly. Otherwise the same name is streamed from the
 * media host's "/video/" path, with a progress bar shown until the stream is prepared. The close
 * button just finishes the activity.
 */
package pro.dalvitec.smart25;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import pro.dalvitec.smart25.classes.Globals;

public class VideoViewActivity extends AppCompatActivity {

    ImageView btn_close;
    VideoView videoView;
    ProgressBar videoLoadingProgressBar;
    Globals globals = Globals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        videoLoadingProgressBar = findViewById(R.id.video_player_progressbar);
        videoView = findViewById(R.id.videoView);

        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(v -> finish());


        // The launching intent must carry extras. When "fName" is missing, the name is null, so no
        // video source is ever set.
        String fName = getIntent().getExtras().getString("fName", null);
        String mp4Local = fName;

        if(mp4Local != null){

            // Проверяем наличие файла в папке movie
            File mp4Destination = new File(this.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString()+"/"+mp4Local);

            // Если файл видео есть, то запускаем его
            if(mp4Destination.exists()){

                // Set local video path to the videoView
                videoView.setVideoPath(mp4Destination.getAbsolutePath());

                // Media Controller
                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
                videoView.requestFocus(0);
                // The local file is started straight away, with no prepared listener, so the
                // progress bar is never touched in this branch.
                videoView.start();

            }else{ // иначе воспроизводим файл с сервера

                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);

                // For the stream, the controller is anchored, the progress bar is hidden and
                // playback begins only once preparing finishes.
                videoView.setOnPreparedListener((mp) -> {
                    mediaController.setAnchorView(videoView);
                    videoLoadingProgressBar.setVisibility(View.GONE);
                    mp.start();
                });

                // Set the MP4 file path from the backend server to the videoView
                videoView.setVideoURI(Uri.parse(globals.MEDIA_HOST()+"/video/"+mp4Local));

                // The bar shown here stays visible until the prepared listener above hides it.
                videoLoadingProgressBar.setVisibility(View.VISIBLE);

            }

        }

    }
}
