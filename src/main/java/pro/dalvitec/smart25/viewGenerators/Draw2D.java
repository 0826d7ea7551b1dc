/*
 * Edits and displays a closed polygon of integer points on a SurfaceView. Points arrive as a JSON
 * array of [x, y] pairs through fillCords and leave through getSVG in the same form, with the last
 * entry repeating the first so the contour closes. Each editing method (addPoint, deletePoint,
 * pointMove, or a drag in move mode) runs setBounds, then getSQ and getPerimeter, which read those
 * bounds, then drawPicture. drawPicture scales the shape into the view inside a 40 dp margin,
 * draws a grid, the outline, segment lengths and the selected point, then notifies the registered
 * DrawCallback. A background thread draws once when the surface is created.
 */
package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pro.dalvitec.smart25.R;
import pro.dalvitec.smart25.classes.Globals;

public class Draw2D extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Bounding box of cords in drawing units, recomputed by setBounds; getSQ, the scale in
     * drawPicture and onTouchEvent all depend on it being current.
     */
    int minX;
    int minY;
    int maxX;
    int maxY;

    Context mContext;
    Globals g;
    /**
     * Sum of segment lengths divided by 100, set by getPerimeter.
     */
    public double perimeter;
    /**
     * Polygon area divided by 10000, set by getSQ.
     */
    public double square;
    List<Cord> cords = new ArrayList<>();

    /**
     * Screen-pixel copies of cords, rebuilt by calculateCords on every draw; index i matches cords
     * index i.
     */
    List<Cord> adaptedCords = new ArrayList<>();
    /**
     * Index into cords of the selected point that move, add and delete act on.
     */
    public int pointIdx;
    Paint paint;
    Path path;
    Matrix matrix;

    /**
     * Finger position at ACTION_DOWN, in pixels.
     */
    int touchX;
    int touchY;
    /**
     * Selected point's coordinates at ACTION_DOWN, so a drag is applied from the starting position
     * rather than accumulated per event.
     */
    int pointX;
    int pointY;

    private SurfaceHolder holder;
    private DrawThread drawThread;

    public static int MODE_DEFAULT = 0;
    public static int MODE_MOVE = 1;
    public static int MODE_MANUAL = 2;
    /**
     * Only MODE_MOVE is compared here; it enables dragging and the red selection marker.
     */
    public int mode;

    DrawCallback drawCallback;


    /**
     * Mutable point; moves change x and y in place, and the first and last list entries may hold
     * the same instance.
     */
    public static class Cord{
        int x;
        int y;

        public Cord (int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public Draw2D(Context context, AttributeSet attrs){
        super(context, attrs);

        g = Globals.getInstance();

        mContext = context;

        holder = getHolder();
        holder.addCallback(this);

    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Requires more than three entries, counting the closing duplicate. Example with pointIdx 0:
     * [A,B,C,D,A] first becomes [A,B,C,D,B], then removing index 0 leaves [B,C,D,B], so the
     * contour stays closed.
     */
    public void deletePoint() {
        if (cords.size() > 3) {
            // the last point repeats the first one to close the contour
            if (pointIdx == 0) {
                cords.set(cords.size()-1, cords.get(pointIdx+1));
            }

            cords.remove(pointIdx);

            // If the selection now sits on the closing duplicate or past the end, it wraps to the
            // first point; e.g. removing index 3 from five entries leaves four, and 3 >= 3 resets
            // it to 0.
            if (pointIdx >= cords.size()-1) {
                pointIdx = 0;
            }

            setBounds();
            getSQ();
            getPerimeter();

            drawPicture();
        } else {
            Toast.makeText(mContext, "Удаление не возможно, если в чертеже меньше 3-ех точек", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Produces the same nested-array text that fillCords parses, e.g. points (0,0) and (100,0)
     * give "[[0,0],[100,0]]".
     */
    public String getSVG() {
        String str = "[";

        for(int i = 0; i < cords.size(); i++){
            str += (i > 0 ? "," : "")+"["+ cords.get(i).x + "," + cords.get(i).y + "]";
        }
        str += "]";

        return str;
    }

    /**
     * Inserts a point offset by +10, +10 units right after the selected one and selects it; e.g.
     * selected (50,50) adds (60,60). Does nothing on an empty list.
     */
    public void addPoint() {
        if (cords.size() > 0) {
            cords.add(pointIdx+1, new Cord(cords.get(pointIdx).x + 10, cords.get(pointIdx).y + 10));
            pointIdx += 1;

            setBounds();
            getSQ();
            getPerimeter();

            drawPicture();
        }
    }

    /**
     * Replaces the list. An empty string leaves it empty and returns true; text that is not an
     * array of numeric pairs throws JSONException, which is logged and gives false, possibly after
     * some points were already added.
     */
    public boolean fillCords(String svg) {
        cords = new ArrayList<>();

        if (!svg.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(svg);
                minX = 1000;
                minY = 1000;


                for(int i = 0; i < jsonArray.length(); i++){
                    JSONArray arr = jsonArray.getJSONArray(i);
                    minX = Math.min(minX, arr.getInt(0));
                    minY = Math.min(minY, arr.getInt(1));

                    maxX = Math.max(maxX, arr.getInt(0));
                    maxY = Math.max(maxY, arr.getInt(1));
                    cords.add(new Cord(arr.getInt(0), arr.getInt(1)));
                }

                // Bounds are recomputed here from the full list, so the running min/max above are
                // overwritten.
                setBounds();
                getSQ();
                getPerimeter();
                return true;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
        return true;
    }

    /**
     * Sums consecutive segments; because the last entry repeats the first, the closing edge is
     * included. Each length is truncated to int. Example: a closed 100 x 100 square gives 400,
     * stored as 4.0.
     */
    private void getPerimeter() {
        perimeter = 0;

        for(int i = 0; i < this.cords.size()-1; i++){
            perimeter += distance(this.cords.get(i), this.cords.get(i+1));
        }

        perimeter = perimeter / 100;
    }

    /**
     * Shoelace formula on each point's offset from (minX, minY), so setBounds must run first.
     * distance1 is the horizontal offset and distance2 the vertical one; products use int
     * arithmetic.
     */
    private void getSQ() {
        double s = 0;

        class MCItem {
            final int distance1;
            final int distance2;

            public MCItem(int distance1, int distance2) {
                this.distance1 = distance1;
                this.distance2 = distance2;
            }

        }

        List<MCItem> MC = new ArrayList<>();



        for (int i = 0; i < cords.size(); i++) {
            int distance1 = distance(new Cord(minX, cords.get(i).y), new Cord(cords.get(i).x, cords.get(i).y));
            int distance2 = distance(new Cord(cords.get(i).x, minY), new Cord(cords.get(i).x, cords.get(i).y));

            MCItem mcItem = new MCItem(distance1, distance2);

            MC.add(mcItem);
        }

        // The wrap-around term pairs the last entry with the first; since they are equal when
        // closed, it adds zero.
        for(int i = 0; i < MC.size(); i++) {
            if (i < MC.size() - 1) {
                s += (MC.get(i).distance1 * MC.get(i + 1).distance2 - (MC.get(i + 1).distance1 * MC.get(i).distance2));
            }  else {
                s += (MC.get(i).distance1 * MC.get(0).distance2 - (MC.get(0).distance1 * MC.get(i).distance2));
            }
        }

        // Example: square (0,0),(100,0),(100,100),(0,100),(0,0) sums 20000, halves to 10000,
        // giving square 1.0.
        s = Math.abs(s / 2);
        Log.v(g.LOG_TAG(), String.valueOf(s));
        square = s / 10000;
        Log.v(g.LOG_TAG(), String.valueOf(square));
    }

    /**
     * The starting values mean minX and minY never exceed 1000 and maxX and maxY never drop below
     * 0.
     */
    public void setBounds() {
        minX = 1000;
        minY = 1000;
        maxX = 0;
        maxY = 0;
        for(int i = 0; i < this.cords.size(); i++){
            minX = Math.min(minX, cords.get(i).x);
            minY = Math.min(minY, cords.get(i).y);

            maxX = Math.max(maxX, cords.get(i).x);
            maxY = Math.max(maxY, cords.get(i).y);
        }
    }


    /**
     * Maps each point to pixels: offset from the minimum, times scale, plus a 40 dp margin; e.g.
     * scale 2, minX 50, x 60 gives 20 px plus the margin.
     */
    private void calculateCords(float scale) {
        adaptedCords = new ArrayList<>();

        for(int i = 0; i < cords.size(); i++){
            adaptedCords.add((i), new Cord((int)((cords.get(i).x - minX)*scale + g.convertDpToPx(mContext, 40)), (int)((cords.get(i).y - minY)*scale + g.convertDpToPx(mContext, 40))));
        }
    }

    private Cord getTexCord(Cord cord1, Cord cord2) {
        Cord cord = new Cord(0, 0);

        cord.x = Math.abs((cord2.x - cord1.x) / 2);
        cord.y = cord1.y;
        return cord;
    }

    /**
     * Counts the closing duplicate too.
     */
    public int size(){
        return cords.size();
    }

    /**
     * Shifts the selected point by (x, y) units. When it is the first point, the same object is
     * also stored as the last entry, so the closing point follows this and later moves.
     */
    public void pointMove(int x, int y) {
        if (cords.size() > 0) {
            Cord point = cords.get(pointIdx);
            point.x += x;
            point.y += y;
            cords.set(pointIdx, point);
            if (pointIdx == 0) {
                cords.set(cords.size()-1, point);
            }

            setBounds();
            getSQ();
            getPerimeter();

            drawPicture();
        }
    }

    private int distance(Cord point1, Cord point2) {
        return (int)(Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2)));
    }

    /**
     * Draws nothing, and skips the callback, when lockCanvas returns null. The callback is called
     * without a null check, so registerDrawCallBack must come before any successful draw.
     */
    public void drawPicture(){
        path = new Path();
        paint = new Paint();

        Canvas canvas;
        Log.v(g.LOG_TAG(), "draw");
        canvas = holder.lockCanvas(null);
        if(canvas != null) {
            Log.v(g.LOG_TAG(), "draw canvas color");
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            canvas.drawColor(getResources().getColor(R.color.canvas, mContext.getTheme()));
            if (this.cords != null && this.cords.size() > 0) {
                // The smaller of the two axis scales fits the whole bounding box inside the view
                // less 40 dp on each side.
                float scaleX = (getWidth() - g.convertDpToPx(mContext, 80)) / (maxX - minX);
                float scaleY = (getHeight() - g.convertDpToPx(mContext, 80)) / (maxY - minY);
                float scale = Math.abs(Math.min(scaleX, scaleY));

                paint.setARGB(60, 255, 255, 255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);

                // Grid lines are spaced scale*10 pixels apart, i.e. every 10 drawing units,
                // starting at the 40 dp margin so one line runs through minX or minY; starting at
                // -2 also covers the margin. Every tenth line, each 100 units, is thicker and
                // yellow.
                int count = 10;
                for(int i = -2; i < (canvas.getHeight()/(scale*count))-2; i++) {
                    if (i % 10 == 0) {
                        paint.setStrokeWidth(2);
                        paint.setARGB(100, 250, 215, 0);
                    } else {
                        paint.setStrokeWidth(1);
                        paint.setARGB(60, 255, 255, 255);
                    }

                    canvas.drawLine(0, i*(scale*count) + g.convertDpToPx(mContext, 40), canvas.getWidth(), i*(scale*count) + g.convertDpToPx(mContext, 40), paint);
                }

                for(int i = -2; i < (canvas.getWidth()/(scale*count))-2; i++) {
                    if (i % 10 == 0) {
                        paint.setStrokeWidth(2);
                        paint.setARGB(100, 250, 215, 0);
                    } else {
                        paint.setStrokeWidth(1);
                        paint.setARGB(60, 255, 255, 255);
                    }
                    canvas.drawLine(i*(scale*count) + g.convertDpToPx(mContext, 40), 0, i*(scale*count) + g.convertDpToPx(mContext, 40), canvas.getHeight(), paint);
                }

                paint.setColor(Color.WHITE);

                path.reset();
                this.calculateCords(scale);

                paint.setTextAlign(Paint.Align.CENTER);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(40f);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(4);

                for(int i = 0; i < this.cords.size(); i++) {

                    // Reset on every point because drawing the red selection marker changes the
                    // paint color.
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(4);

                    if (i == 0) {
                        path.moveTo(adaptedCords.get(i).x, adaptedCords.get(i).y);
                    } else {
                        path.lineTo(adaptedCords.get(i).x, adaptedCords.get(i).y);
                    }

                    // Labels each segment with its length in drawing units at its midpoint: mostly
                    // horizontal segments get the text 8 dp above, others get it rotated -90
                    // degrees 8 dp to the left.
                    if (i < this.cords.size() - 1) {
                        if (Math.abs(cords.get(i + 1).x - cords.get(i).x) > Math.abs(cords.get(i + 1).y - cords.get(i).y)) {

                            int x = Math.min(adaptedCords.get(i + 1).x, adaptedCords.get(i).x) + Math.abs((adaptedCords.get(i + 1).x - adaptedCords.get(i).x) / 2);
                            int y = (int) (Math.min(adaptedCords.get(i + 1).y, adaptedCords.get(i).y) + Math.abs((adaptedCords.get(i + 1).y - adaptedCords.get(i).y) / 2) - g.convertDpToPx(mContext, 8));

                            canvas.drawText(String.valueOf(distance(this.cords.get(i), this.cords.get(i + 1))), x, y, paint);
                        } else {
                            // save and restore confine the rotation to this one label.
                            canvas.save();
                            int x = (int) (Math.min(adaptedCords.get(i + 1).x, adaptedCords.get(i).x) + Math.abs((adaptedCords.get(i + 1).x - adaptedCords.get(i).x) / 2) - g.convertDpToPx(mContext, 8));
                            int y = Math.min(adaptedCords.get(i + 1).y, adaptedCords.get(i).y) + Math.abs((adaptedCords.get(i + 1).y - adaptedCords.get(i).y) / 2);

                            canvas.rotate(-90, x, y);
                            canvas.drawText(String.valueOf(distance(this.cords.get(i), this.cords.get(i + 1))), x, y, paint);
                            canvas.restore();
                        }
                    }

                    if (mode == MODE_MOVE && i == pointIdx) {
                        paint.setColor(Color.RED);
                        canvas.drawCircle(adaptedCords.get(i).x, adaptedCords.get(i).y, g.convertDpToPx(mContext, 8), paint);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                // Closing the path also joins the last entry to the first.
                path.close();

                paint.setStrokeWidth(4);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawColor(getResources().getColor(R.color.white));
            }

            holder.unlockCanvasAndPost(canvas);
            drawCallback.drawCallBackReturn(true);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The thread runs drawPicture once and then ends; setRunning does not change that.
        drawThread = new DrawThread(getHolder());
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawThread.setRunning(false);
        boolean retry = true;

        // Keeps waiting through interruptions until the draw thread has finished, so no draw
        // outlives the surface.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the same scale as drawPicture so finger movement in pixels converts back to drawing
        // units.
        if (mode == MODE_MOVE && this.cords.size() > 0) {
            float scaleX = (getWidth() - g.convertDpToPx(mContext, 80)) / (maxX - minX);
            float scaleY = (getHeight() - g.convertDpToPx(mContext, 80)) / (maxY - minY);
            float scale = Math.abs(Math.min(scaleX, scaleY));

            // Returning true for ACTION_DOWN lets the view receive the following move events of
            // the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.v(g.LOG_TAG(), "touch");
                touchX = (int) event.getX();
                touchY = (int) event.getY();

                pointX = this.cords.get(pointIdx).x;
                pointY = this.cords.get(pointIdx).y;

                Log.v(g.LOG_TAG(), touchX + " " + touchY);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.v(g.LOG_TAG(), "move");
                Cord p = this.cords.get(pointIdx);

                // Example: scale 2 and a 30 px drag to the right moves the point 15 units from its
                // starting x.
                p.x = (int) (pointX + (event.getX() - touchX) / scale);
                p.y = (int) (pointY + (event.getY() - touchY) / scale);

                this.cords.set(pointIdx, p);

                // Keeps the closing entry identical to the first point while dragging it.
                if (pointIdx == 0) {
                    this.cords.set(this.cords.size() - 1, this.cords.get(0));
                }

                setBounds();
                getSQ();
                getPerimeter();
                drawPicture();
            }
        }

        return false;
    }

    /**
     * Called with true after each frame drawPicture posts.
     */
    public interface DrawCallback {
        void drawCallBackReturn(boolean succes);
    }

    public void registerDrawCallBack(DrawCallback callback) {
        this.drawCallback = callback;
    }

    /**
     * Background thread that renders one frame when the surface appears.
     */
    class DrawThread extends Thread {

        private boolean running = false;
        private SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            drawPicture();
        }
    }


}
