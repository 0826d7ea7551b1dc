/*
 * Builds a 100dp square tile that shows a thumbnail image, with a spinner in the middle until the
 * image is ready. If a cached thumb_<fName> file exists in the app's external pictures folder,
 * getView decodes it at once. Otherwise AsyncDownload fetches the thumbnail from the media host
 * into that same path and then calls downloadCallBackReturn, which decodes it and hides the
 * spinner. The callback works through targetView and pbProgress, which getView assigns, so getView
 * must run first, and a second getView call points both fields at the newest tile. A red delete
 * badge is added in the top-end corner when delBtn is true.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.AsyncDownload;
import pro.dalvitec.smart25.classes.Globals;

public class DownloadImageView implements AsyncDownload.DownloadCallback {

    Globals g = Globals.getInstance();
    Context mContext;
    String fName, folder;
    boolean delBtn;
    /**
     * Assigned in getView and used again in the download callback; it refers to the most recently
     * built tile.
     */
    ImageView targetView;
    ProgressBar pbProgress;

    public DownloadImageView(Context mContext, String fName, boolean delBtn, String folder) {
        this.mContext = mContext;
        this.fName = fName;
        this.delBtn = delBtn;
        this.folder = folder;
    }

    public RelativeLayout getView() {
        RelativeLayout rl = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) g.convertDpToPx(mContext, 100), (int) g.convertDpToPx(mContext, 100));
        rl.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_borders_toggle, mContext.getTheme()));
        lp.rightMargin = (int) g.convertDpToPx(mContext, 5);
        rl.setPadding((int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5), (int) g.convertDpToPx(mContext, 5));
        rl.setLayoutParams(lp);


        pbProgress = new ProgressBar(mContext);
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams((int) g.convertDpToPx(mContext, 50), (int) g.convertDpToPx(mContext, 50));
        pbProgress.setLayoutParams(lpProgress);
        lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rl.addView(pbProgress);

        // Added after the spinner, so RelativeLayout draws it on top, filling the tile inside the
        // 5dp padding.
        targetView = new ImageView(mContext);
        RelativeLayout.LayoutParams lpPhoto = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        targetView.setLayoutParams(lpPhoto);
        rl.addView(targetView);
        // The cache path is the same path the download writes to, so once a download completes, a
        // later getView finds the file and skips the network.
        File f = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/thumb_" + fName);

        if (f.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            targetView.setImageBitmap(myBitmap);
            pbProgress.setVisibility(View.GONE);
        } else {
            // The URL is MEDIA_HOST(), then "/" + folder + "/thumb/" + fName. For example, folder
            // "docs" and fName "a.jpg" fetch …/docs/thumb/a.jpg and save it as thumb_a.jpg in the
            // pictures folder.
            AsyncDownload asyncDownload = new AsyncDownload(mContext, g.MEDIA_HOST() + "/" + folder + "/thumb/" + fName,
                    mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() +
                            "/thumb_" + fName, null);
            // The callback is registered before execute, so the result of this download reaches
            // downloadCallBackReturn.
            asyncDownload.registerDownloadCallBack(this);
            asyncDownload.execute();
        }

        if(delBtn) {
            //Красная кнопка удаления
            ImageView ivDel = new ImageView(mContext);
            RelativeLayout.LayoutParams lpDel = new RelativeLayout.LayoutParams((int)g.convertDpToPx(mContext, 24), (int)g.convertDpToPx(mContext, 24));
            ivDel.setLayoutParams(lpDel);
            // With only ALIGN_PARENT_END and no vertical rule, the 24dp badge sits in the top-end
            // corner, over the image.
            lpDel.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            ivDel.setBackground(mContext.getResources().getDrawable(R.drawable.red_btn, mContext.getTheme()));
            ivDel.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_clear_24, mContext.getTheme()));
            rl.addView(ivDel);
        }
        return rl;
    }

    @Override
    public void downloadCallBackReturn(String key, Integer viewId, String path) {
        // A null path leaves the spinner running and the image empty; the other two callback
        // arguments are not used.
        if (path != null) {
            File f = new File(path);
            // BitmapFactory.decodeFile returns null for a file it can't decode, and
            // setImageBitmap(null) then shows nothing while the spinner is hidden anyway.
            Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            targetView.setImageBitmap(myBitmap);
            pbProgress.setVisibility(View.GONE);
        }
    }
}
