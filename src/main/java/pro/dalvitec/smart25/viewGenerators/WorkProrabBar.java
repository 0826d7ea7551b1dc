/*
 * Builds a card view for one work item entirely in code, reading only the Cursor's current row.
 * The card has a white-tinted icon on the left and a vertical column on the right. That column
 * holds the work type with its id, a status pill beside a sync badge, a location line, and a
 * bottom row showing worker count, hours per worker and area. Every getView call creates a fresh
 * view tree. The caller must position the cursor first and attach the returned view itself.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

/**
 * Stateless apart from the Context, so a single instance can render any number of rows.
 */
public class WorkProrabBar {
    /**
     * Used for dp-to-px conversion and number formatting; dimensions below are in dp and converted
     * here, so they scale with screen density.
     */
    Globals g = Globals.getInstance();
    Context mContext;

    public WorkProrabBar(Context context) {
        this.mContext = context;
    }

    /**
     * Does not move the cursor. Each getColumnIndexOrThrow call throws IllegalArgumentException if
     * the row lacks that column, so the query must supply id, work_type_caption, status, ver,
     * floor_number, kv_number, typ, room_number, cnt, hh and area.
     */
    public LinearLayout getView(Cursor cur) {
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn,
                mContext.getTheme()));
        ll.setPadding(
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10),
                (int) g.convertDpToPx(mContext, 10)
        );
        // The margin is set after setLayoutParams but still applies, because ll holds this same lp
        // object and reads it at layout time.
        lp.topMargin = (int) g.convertDpToPx(mContext, 10);
        // The icon has a fixed 30dp width and no weight, so llData's weight of 12 against this sum
        // of 12 gives llData all the remaining width.
        ll.setWeightSum(12);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ImageView ivIcon = new ImageView(mContext);
        LinearLayout.LayoutParams lpIcon =
                new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 30),
                        (int) g.convertDpToPx(mContext, 30));
        ivIcon.setLayoutParams(lpIcon);
        ivIcon.setImageDrawable(
                mContext.getResources().getDrawable(R.drawable.ic_clipboard_list_solid,
                        mContext.getTheme()));
        // SRC_IN keeps the icon's shape but paints every opaque pixel white.
        ivIcon.setColorFilter(mContext.getResources()
                        .getColor(R.color.white, mContext.getTheme()),
                PorterDuff.Mode.SRC_IN);
        ll.addView(ivIcon);

        // информация о работах
        LinearLayout llData = new LinearLayout(mContext);
        // Width 0 with a weight is the LinearLayout idiom for letting the weight alone decide the
        // width.
        LinearLayout.LayoutParams lpData =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        llData.setLayoutParams(lpData);
        llData.setOrientation(LinearLayout.VERTICAL);
        lpData.weight = 12;
        lpData.leftMargin = (int) g.convertDpToPx(mContext, 10);
        ll.addView(llData);

        // вид работы
        TextView tvWorkType = new TextView(mContext);
        // Set the text color
        tvWorkType.setTextColor(mContext.getResources()
                .getColor(R.color.teal_200, mContext.getTheme()));

        // Apply the bold typeface
        tvWorkType.setTypeface(Typeface.DEFAULT_BOLD);
        tvWorkType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Joins the caption and id, so caption "Plaster" with id 15 shows "Plaster [#15]".
        tvWorkType.setText(cur.getString(cur.getColumnIndexOrThrow("work_type_caption")) +
                " [#" + cur.getString(cur.getColumnIndexOrThrow("id")) + "]");
        llData.addView(tvWorkType);

        // A horizontal row so the status pill and the sync badge sit side by side under the
        // header.
        LinearLayout llStatusBar = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpStatusBar =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        llStatusBar.setLayoutParams(lpStatusBar);
        llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
        llData.addView(llStatusBar);

        TextView txStatus = new TextView(mContext);
        LinearLayout.LayoutParams lpStatus =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        txStatus.setLayoutParams(lpStatus);
        // Changed after setLayoutParams on purpose: txStatus keeps the same lp object, so the 5dp
        // top margin still takes effect.
        lpStatus.topMargin = (int) g.convertDpToPx(mContext, 5);
        txStatus.setPadding((int) g.convertDpToPx(mContext, 5),
                (int) g.convertDpToPx(mContext, 1),
                (int) g.convertDpToPx(mContext, 5),
                (int) g.convertDpToPx(mContext, 1)
        );
        txStatus.setTextColor(mContext.getResources()
                .getColor(R.color.white, mContext.getTheme()));
        txStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        // Maps the numeric status to a pill colour and caption. For example, 30 gives the purple
        // pill and "В РАБОТЕ". Any code outside -1000, 20, 30, 40, 50 and 60 falls to default,
        // which leaves the TextView with no background and no text. It is still added, so it only
        // occupies its padding.
        switch (cur.getInt(cur.getColumnIndexOrThrow("status"))) {
            case -1000:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.red_pill, mContext.getTheme()));
                txStatus.setText("ОТКАЗ");
                break;
            case 20:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.gray_pill, mContext.getTheme()));
                txStatus.setText("В ОЧЕРЕДИ");
                break;
            case 30:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.purple_pill, mContext.getTheme()));
                txStatus.setText("В РАБОТЕ");
                break;
            case 40:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.blue_pill, mContext.getTheme()));
                txStatus.setText("ВЫПОЛНЕНО");
                break;
            case 50:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.orange_pill, mContext.getTheme()));
                txStatus.setText("ПРИНЯТО ПРОРАБОМ");
                break;
            case 60:
                txStatus.setBackground(mContext.getResources()
                        .getDrawable(R.drawable.green_pill, mContext.getTheme()));
                txStatus.setText("СДАНО ЗАКАЗЧИКУ");
                break;
            default:
                break;
        }
        llStatusBar.addView(txStatus);

        ImageView ivSyncStatus = new ImageView(mContext);
        LinearLayout.LayoutParams lpSyncStatus =
                new LinearLayout.LayoutParams((int) g.convertDpToPx(mContext, 16),
                        (int) g.convertDpToPx(mContext, 16));
        ivSyncStatus.setLayoutParams(lpSyncStatus);
        lpSyncStatus.leftMargin = (int) g.convertDpToPx(mContext, 5);
        lpSyncStatus.topMargin = (int) g.convertDpToPx(mContext, 5);
        // The 2dp padding insets the sync icon inside its 16dp pill background.
        ivSyncStatus.setPadding((int) g.convertDpToPx(mContext, 2),
                ((int) g.convertDpToPx(mContext, 2)),
                ((int) g.convertDpToPx(mContext, 2)),
                ((int) g.convertDpToPx(mContext, 2))
        );
        // Only the exact value -1 gets the red pill with the sync icon. Every other ver value,
        // including 0, gets the green pill with the check icon.
        if (cur.getLong(cur.getColumnIndexOrThrow("ver")) == -1) {
            ivSyncStatus.setBackground(mContext.getResources().getDrawable(R.drawable.red_pill));
            ivSyncStatus.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.baseline_sync_24, mContext.getTheme()));
        } else {
            ivSyncStatus.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill));
            ivSyncStatus.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.baseline_check_24, mContext.getTheme()));
        }
        llStatusBar.addView(ivSyncStatus);

        TextView tvFKR = new TextView(mContext);
        LinearLayout.LayoutParams lpFKR =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvFKR.setLayoutParams(lpFKR);
        lpFKR.topMargin = (int) g.convertDpToPx(mContext, 1);
        tvFKR.setTextColor(mContext.getResources()
                .getColor(R.color.white, mContext.getTheme()));
        tvFKR.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // typ is used directly as an index into the room_types array, so a value outside the
        // array's bounds throws ArrayIndexOutOfBoundsException. For floor 3, flat 12, typ 0 and
        // room 5, the text is "Этаж 3, кв. 12, " plus the first array entry plus " 5".
        tvFKR.setText("Этаж " + cur.getString(cur.getColumnIndexOrThrow("floor_number")) + ", " +
                "кв. " + cur.getString(cur.getColumnIndexOrThrow("kv_number")) + ", " +
                mContext.getResources().getStringArray(R.array.room_types)
                [cur.getInt(cur.getColumnIndexOrThrow("typ"))] + " " +
                cur.getString(cur.getColumnIndexOrThrow("room_number")));
        llData.addView(tvFKR);

        LinearLayout llBottomBar = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpBottomBar =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        llBottomBar.setLayoutParams(lpBottomBar);
        lpBottomBar.topMargin = (int) g.convertDpToPx(mContext, 5);
        llBottomBar.setOrientation(LinearLayout.HORIZONTAL);
        // The two 6-weight spacers below share all width left after the three wrap_content labels.
        // This pushes the workers label to the left edge, the area label to the right edge, and
        // centres the hours label between them when their widths are similar.
        llBottomBar.setWeightSum(12F);
        llData.addView(llBottomBar);

        TextView tvWorkers = new TextView(mContext);
        Drawable imgWorkers = mContext.getResources()
                .getDrawable(R.drawable.ic_users_solid_24, mContext.getTheme());
        imgWorkers.setColorFilter(mContext.getResources()
                .getColor(R.color.orange, mContext.getTheme()),
                PorterDuff.Mode.SRC_IN);
        // With intrinsic bounds the drawable keeps its own size, placed left of the text with a
        // 5dp gap.
        tvWorkers.setCompoundDrawablesWithIntrinsicBounds(imgWorkers,
                null, null, null);
        tvWorkers.setCompoundDrawablePadding((int) g.convertDpToPx(mContext, 5));
        LinearLayout.LayoutParams lpWorkers =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvWorkers.setLayoutParams(lpWorkers);
        // The same cnt column also serves as the divisor for the hours figure further down.
        tvWorkers.setText(cur.getString(cur.getColumnIndexOrThrow("cnt")));
        tvWorkers.setTextColor(mContext.getResources()
                .getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvWorkers);

        // Invisible spacer: its height of 3 is raw pixels, not dp, and it has no background, so
        // only its weighted width matters.
        View vImg1 = new View(mContext);
        LinearLayout.LayoutParams lpImgl1 =
                new LinearLayout.LayoutParams(0,
                        3);
        lpImgl1.weight = 6F;
        vImg1.setLayoutParams(lpImgl1);
        llBottomBar.addView(vImg1);

        TextView tvHH = new TextView(mContext);
        Drawable imgHH = mContext.getResources()
                .getDrawable(R.drawable.user_clock, mContext.getTheme());
        imgHH.setColorFilter(mContext.getResources()
                        .getColor(R.color.orange, mContext.getTheme()),
                PorterDuff.Mode.SRC_IN);
        tvHH.setCompoundDrawablesWithIntrinsicBounds(imgHH,
                null, null, null);
        tvHH.setCompoundDrawablePadding((int) g.convertDpToPx(mContext,
                5));
        LinearLayout.LayoutParams lpHH =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvHH.setLayoutParams(lpHH);
        // A double divided by an int gives floating-point division, so hh 24.0 with cnt 3 yields
        // 8.0, the hours per worker. With cnt 0 the result is Infinity, or NaN when hh is also 0,
        // rather than an exception.
        double hh = cur.getDouble(cur.getColumnIndexOrThrow("hh")) /
                cur.getInt(cur.getColumnIndexOrThrow("cnt"));
        // Formatting goes through the same helper as area, so both figures display alike.
        tvHH.setText(g.doubleToString(hh));
        tvHH.setTextColor(mContext.getResources()
                .getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvHH);

        // Second spacer, matching the first so the leftover width splits evenly on both sides of
        // the hours label.
        View vImg2 = new View(mContext);
        LinearLayout.LayoutParams lpImgl2 =
                new LinearLayout.LayoutParams(0,
                        3);
        lpImgl2.weight = 6F;
        vImg2.setLayoutParams(lpImgl2);
        llBottomBar.addView(vImg2);

        TextView tvArea = new TextView(mContext);
        Drawable imgArea = mContext.getResources()
                .getDrawable(R.drawable.ic_border_all_solid, mContext.getTheme());
        imgArea.setColorFilter(mContext.getResources()
                        .getColor(R.color.orange, mContext.getTheme()),
                PorterDuff.Mode.SRC_IN);
        tvArea.setCompoundDrawablesWithIntrinsicBounds(imgArea,
                null, null, null);
        tvArea.setCompoundDrawablePadding((int) g.convertDpToPx(mContext,
                5));
        LinearLayout.LayoutParams lpArea =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        tvArea.setLayoutParams(lpArea);
        // Area is shown as stored, without division.
        tvArea.setText(g.doubleToString(cur.getDouble(cur.getColumnIndexOrThrow("area"))));
        tvArea.setTextColor(mContext.getResources()
                .getColor(R.color.orange, mContext.getTheme()));
        llBottomBar.addView(tvArea);
        // The root carries its own MATCH_PARENT width and 10dp top margin. A parent that is not a
        // LinearLayout may replace these params when the view is added.
        return ll;
    }
}
