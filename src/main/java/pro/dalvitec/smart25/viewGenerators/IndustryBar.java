/*
 * Builds a card view that summarizes one Industry record for a list. The card is a vertical
 * LinearLayout holding, in order, a horizontal row with a status pill and a type pill, a line with
 * the number and date, the author, and the floor info. The constructor only stores the Context and
 * the record. Each getView call reads the record's fields and returns a new view tree with no
 * parent. Pixel sizes come from the Globals singleton's dp conversion, and its two date formats
 * turn the record's date string into the displayed date.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Objects;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;
import pro.dalvitec.smart25.classes.Industry;

public class IndustryBar {
    /**
     * Shared Globals singleton, used here for dp-to-pixel conversion and for the sfDt parse format
     * and the sfYmdOut output format.
     */
    Globals g  = Globals.getInstance();
    /**
     * Used to create every view and to resolve drawables, colors and the theme they are drawn
     * with.
     */
    Context mContext;
    /**
     * Only read by getView; no field of the record is changed here.
     */
    Industry curIndustry;

    public IndustryBar(Context mContext, Industry curIndustry) {
        this.mContext = mContext;
        this.curIndustry = curIndustry;
    }

    public LinearLayout getView(){
        LinearLayout ll = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);
        // The margin is set after setLayoutParams and still takes effect, because the view keeps
        // this same params object and reads it when its parent lays it out. The 10dp bottom margin
        // spaces consecutive cards apart.
        lp.bottomMargin = (int) g.convertDpToPx(mContext,10);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackground(mContext.getResources().getDrawable(R.drawable.asphalt_btn, mContext.getTheme()));
        ll.setPadding((int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10), (int) g.convertDpToPx(mContext, 10));


        // Horizontal row that holds the status pill first and the type pill after it, in the order
        // they are added.
        LinearLayout llStatusBar = new LinearLayout(mContext);
        LinearLayout.LayoutParams lpStatusBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llStatusBar.setOrientation(LinearLayout.HORIZONTAL);
        llStatusBar.setLayoutParams(lpStatusBar);
        ll.addView(llStatusBar);


        TextView tvStatus = new TextView(mContext);
        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvStatus.setLayoutParams(lpStatus);
        // Only horizontal padding of 5dp is given, so the pill background fits closely above and
        // below the text.
        tvStatus.setPadding((int) g.convertDpToPx(mContext, 5),0, (int) g.convertDpToPx(mContext, 5), 0);
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);

        // Maps the numeric status to a pill background and a fixed label, with white text for
        // every listed status. The known values are 0, 10, 20, 30, 40 and 100. Any other value
        // matches no case, so the TextView gets no text or background, but it is still added to
        // the row with its padding.
        switch (curIndustry.status){
            case 0:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.gray_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("НОВАЯ");
                break;
            case 10:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.orange_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("ОЖИДАЕТ");
                break;
            case 20:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.blue_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("ОБРАБАТЫВАЕТСЯ");
                break;
            case 30:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.purple_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("НА ПРОИЗВОДСТВЕ");
                break;
            case 40:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.green_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("ЗВЕРШЕН");
                break;
            case 100:
                tvStatus.setBackground(mContext.getResources().getDrawable(R.drawable.black_pill, mContext.getTheme()));
                tvStatus.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
                tvStatus.setText("АРХИВ");
                break;
        }
        llStatusBar.addView(tvStatus);


        TextView tvTyp = new TextView(mContext);
        LinearLayout.LayoutParams lpTyp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTyp.setLayoutParams(lpTyp);
        // A 10dp leftMargin separates the type pill from the status pill. It is set after
        // setLayoutParams for the same reason as the card's bottom margin.
        lpTyp.leftMargin = (int) g.convertDpToPx(mContext,10);
        tvTyp.setPadding((int) g.convertDpToPx(mContext, 5),0, (int) g.convertDpToPx(mContext, 5), 0);
        tvTyp.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);

        // Type 1 gets a green outline with green text. Types 2 through 7 get a red outline with
        // red text, type 8 a gray one, and type 9 a blue outline with teal text. Any other type
        // leaves this pill blank, but it is still added.
        switch (curIndustry.typ){
            case 1:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.green_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.green, mContext.getTheme()));
                tvTyp.setText("ПЕРВИЧНЫЙ");
                break;
            case 2:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("БРАК ПРОИЗВОДСТВА");
                break;
            case 3:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("ОШИБКА ЗАМЕРОВ");
                break;
            case 4:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("ПОРЧА ПРИ ТРАНСПОРТИРОВКЕ");
                break;
            case 5:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("УТЯРЕНО");
                break;
            case 6:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("ПОРЧА ПРИ МОНТАЖЕ");
                break;
            case 7:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.red_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.red, mContext.getTheme()));
                tvTyp.setText("ЗАКАЗ-НАРЯД");
                break;
            case 8:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.gray_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.gray, mContext.getTheme()));
                tvTyp.setText("ДРУГОЕ");
                break;
            case 9:
                tvTyp.setBackground(mContext.getResources().getDrawable(R.drawable.blue_outline_pill, mContext.getTheme()));
                tvTyp.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
                tvTyp.setText("СЕРВИС / ГАРАНТИЯ");
                break;
        }
        llStatusBar.addView(tvTyp);

        TextView tvNumber = new TextView(mContext);
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvNumber.setLayoutParams(lpNumber);
        lpNumber.topMargin = (int) g.convertDpToPx(mContext,4);
        lpNumber.bottomMargin = (int) g.convertDpToPx(mContext,4);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        tvNumber.setTextColor(mContext.getResources().getColor(R.color.orange, mContext.getTheme()));
        // Parsing and formatting share one try block. If curIndustry.dt does not match g.sfDt, or
        // parsing yields null so requireNonNull throws, only the stack trace is printed. tvNumber
        // then stays empty but is still added to the card below.
        try {
            Date dt = g.sfDt.parse(curIndustry.dt);
            // The id is shown in bold and the date in smaller text. For example, id 57 gives "№ 57
            // от " followed by the date reformatted with sfYmdOut.
            tvNumber.setText(Html.fromHtml("№ <b>" + curIndustry.id + "</b><small> от " +  g.sfYmdOut.format(Objects.requireNonNull(dt)) + "</small>", Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ll.addView(tvNumber);


        TextView tvAuthor = new TextView(mContext);
        LinearLayout.LayoutParams lpAuthor = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvAuthor.setLayoutParams(lpAuthor);
        tvAuthor.setTextColor(mContext.getResources().getColor(R.color.teal_200, mContext.getTheme()));
        // The author string is shown as-is, at the default text size, under the number line.
        tvAuthor.setText(curIndustry.author);
        ll.addView(tvAuthor);

        TextView tvFloorInfo = new TextView(mContext);
        LinearLayout.LayoutParams lpFloorInfo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvFloorInfo.setLayoutParams(lpFloorInfo);
        lpFloorInfo.topMargin = (int) g.convertDpToPx(mContext,3);
        tvFloorInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        tvFloorInfo.setTextColor(mContext.getResources().getColor(R.color.white, mContext.getTheme()));
        // An empty floorInfo is shown as "---". floorInfo must not be null: equals is called on
        // it, so a null value would throw a NullPointerException out of getView.
        tvFloorInfo.setText("Этажи: " + (!curIndustry.floorInfo.equals("") ? curIndustry.floorInfo : "---"));
        ll.addView(tvFloorInfo);




        // The card is returned without a parent, and the caller is expected to add it to a
        // container.
        return ll;
    }

}
