/*
 * Builds one row for a video: a play icon followed by the author's name and a reformatted date
 * shown in smaller text. The date string passed to the constructor is parsed with g.sfDt and
 * printed again with g.sfYmdkmOut each time getView runs, so it must match the g.sfDt pattern.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Objects;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class VideoRow {
    Globals g = Globals.getInstance();
    Context mContext;
    /**
     * Public and non-final, so callers may change these after construction, and getView uses
     * whatever values they hold when it is called.
     */
    public String author,dt;
    public VideoRow(Context context,String datetime,String authorName){
        mContext=context;
        author=authorName;
        dt=datetime;
    }
    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn,mContext.getTheme()));
        ll.setPadding((int)g.convertDpToPx(mContext,10),(int)g.convertDpToPx(mContext,10),(int)g.convertDpToPx(mContext,10),(int)g.convertDpToPx(mContext,10));
        lp.bottomMargin=(int)g.convertDpToPx(mContext,10);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setWeightSum(12);
        ll.setLayoutParams(lp);

        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                (int)g.convertDpToPx(mContext,24),
                (int)g.convertDpToPx(mContext,24));
        ivIcon.setLayoutParams(lpIcon);
        lpIcon.rightMargin=(int)g.convertDpToPx(mContext,10);
        // The 24dp icon plus its 10dp margin is the only fixed width in the row, and the caption
        // takes the rest.
        ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.outline_play_circle_24));
        ll.addView(ivIcon);

        TextView tvCaption = new TextView(mContext);
        LinearLayout.LayoutParams lpCaption = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvCaption.setLayoutParams(lpCaption);
        lpCaption.gravity=Gravity.CENTER_VERTICAL;
        // Zero width with weight 12, matching the row's weight sum, gives the caption all the
        // remaining width.
        lpCaption.weight=12;
        tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tvCaption.setTextColor(mContext.getResources().getColor(R.color.white,mContext.getTheme()));
        try {
            // The small tag makes the date render smaller than the name. Objects.requireNonNull
            // throws NullPointerException if parsing yields null.
            tvCaption.setText(Html.fromHtml(this.author+" <small>("+ g.sfYmdkmOut.format(Objects.requireNonNull(g.sfDt.parse(dt)))+")</small>",Html.FROM_HTML_MODE_LEGACY));
        } catch (ParseException e) {
            // Wrapping the checked ParseException means a date that does not match makes getView
            // throw instead of building a row without a date.
            throw new RuntimeException(e);
        }
        ll.addView(tvCaption);

        return ll;
    }
}
