/*
 * Draws a translucent joystick square and up to two buttons over the game and turns touches on
 * them into axis and button values stored on a CAView. Touches go to a MultiTouchController, which
 * calls back selectObject and setPosition; both copy the points and, by joystickType, map them
 * either to a continuous 0–255 position or to one of nine fixed cells. The hit rects are built
 * lazily in onDraw whenever resetBoxes is set, so touch mapping uses whatever rects the last such
 * draw produced. In landscape the bitmaps fade by lowering a paint alpha while a background task
 * keeps scheduling redraws.
 */
package com.mibetro.candyapple;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Serves as its own and only draggable object, so every gesture on the view reaches
 * touchPointChanged wherever the fingers land.
 */
public class JoystickView extends View implements MultiTouchController.MultiTouchObjectCanvas<Object> {

    /**
     * Selects the mapping in touchPointChanged; typeNone turns off both the mapping and the
     * drawing of the controls.
     */
    public static final int typeNone = 0;
    public static final int typeRegular = 1;
    public static final int type3x3 = 2;

    /**
     * Returned by onTouchEvent; the latest mapping sets it true only when a point lands in the
     * joystick zone or a button, so other touches can fall through to views beneath.
     */
    private boolean consumeEvents = false;

    private int viewWidth = 0, viewHeight = 0;

    /**
     * Axes run 0–255 with 127 as centre; buttons are 0 when released and 128 when pressed.
     */
    private int joystickX = 0, joystickY = 0;
    private int button0 = 0, button1 = 0;
    /**
     * Last values written to the CAView, kept to skip sends when nothing changed enough.
     */
    private int oldjoystickX = 0, oldjoystickY = 0;
    private int oldbutton0 = 0, oldbutton1 = 0;

    /**
     * Set in setupBoxes from the device orientation; onDraw fades the controls only when it is
     * true.
     */
    private boolean landscapePhone = false;
    private int joystickType = typeRegular;
    private boolean secondButton = true;
    private boolean showJoystick = true;
    /**
     * When true, the next onDraw rebuilds every rect before drawing.
     */
    private boolean resetBoxes = true;
    private Rect joystickRect = new Rect();
    private RectF joystickRectF = new RectF();
    /**
     * Nine cells of the 3x3 pad, numbered row by row from the top left; the outer edges of the
     * outer cells reach out by bufferWidth.
     */
    private Rect joystick3x3Rect1 = new Rect();
    private Rect joystick3x3Rect2 = new Rect();
    private Rect joystick3x3Rect3 = new Rect();
    private Rect joystick3x3Rect4 = new Rect();
    private Rect joystick3x3Rect5 = new Rect();
    private Rect joystick3x3Rect6 = new Rect();
    private Rect joystick3x3Rect7 = new Rect();
    private Rect joystick3x3Rect8 = new Rect();
    private Rect joystick3x3Rect9 = new Rect();
    private Rect button0Rect = new Rect();
    private Rect button1Rect = new Rect();
    private RectF button0RectF = new RectF();
    private RectF button1RectF = new RectF();
    /**
     * joystickRect grown by bufferWidth on every side; this, not joystickRect, is the joystick
     * touch zone.
     */
    private Rect joystickBufferRect = new Rect();
    /**
     * Recomputed in setupBoxes as one twelfth of the smaller view dimension; 30 holds only until
     * the first layout.
     */
    private int bufferWidth = 30;
    private Paint PaintMediumBlue;
    private Paint PaintDarkBlue;
    private Paint PaintAlpha;
    /**
     * Opacity for the bitmaps, 255 opaque; the fade lowers it by 2 per step and drawing stops once
     * it is not above 0.
     */
    private int alpha = 255;
    /**
     * Wall-clock milliseconds before which alpha is not lowered again, limiting the fade to one
     * step per 22 ms.
     */
    private long timeOfNextAlphaDecrease;

    // view that receives the joystick state
    private CAView mCAView;

    //graphics
    private Bitmap joystickImage;
    private Bitmap buttonImage;

    /**
     * Restores full opacity so faded controls reappear, then requests a redraw.
     */
    protected void invalidateJSView() {
        alpha = 255;
        invalidate();
    }

    public JoystickView( Context context ) {
        this( context, null );
    }

    public JoystickView( Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }

    public JoystickView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        resetBoxes = true;

        PaintMediumBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both backdrop paints carry a low alpha byte, 0x30, so the rounded backdrops stay
        // translucent and never fade with alpha.
        PaintMediumBlue.setColor(0x30ccccff);

        PaintDarkBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        PaintDarkBlue.setColor(0x308888bb);

        PaintAlpha = new Paint(Paint.ANTI_ALIAS_FLAG);
        PaintAlpha.setColor(Color.WHITE);

        // Decoded once here; onDraw scales them into the current rects.
        joystickImage = BitmapFactory.decodeResource(getResources(), R.drawable.joystick300);
        buttonImage = BitmapFactory.decodeResource(getResources(), R.drawable.button200);

        // A fully transparent background leaves whatever is beneath this view visible around the
        // controls.
        setBackgroundColor(0);
    }

    public void setCAViewHandle( CAView camCAView) {
        mCAView = camCAView;
    }

    /**
     * resetBoxes is not set because both types share the same rects; only the touch mapping and
     * drawing differ.
     */
    public void setJoystickType( int camJoystickType) {
        joystickType = camJoystickType;
        invalidate();
    }

    /**
     * The button layout depends on this flag, so the rects must be rebuilt.
     */
    public void setSecondButton( boolean camSecondButton) {
        secondButton = camSecondButton;
        resetBoxes = true;
        invalidate();
    }

    /**
     * Showing restores full opacity; in landscape, hiding lets onDraw keep fading past the floor
     * of 32 until alpha reaches zero and drawing stops.
     */
    public void setShowJoystick( boolean camShowJoystick) {
        showJoystick = camShowJoystick;
        if (showJoystick)
            alpha = 255;
        invalidate();
    }

    ////////////////////////
    //Joystick Actions
    ////////////////////////

    // touch implementation
    private MultiTouchController<Object> multiTouchController = new MultiTouchController<Object>(this);
    /**
     * Copy of the latest touch info that doJoystick and doJoystick3x3 read.
     */
    private MultiTouchController.PointInfo mCurrTouchPoint= new MultiTouchController.PointInfo();

    /** Pass touch events to the MT controller */
    public boolean onTouchEvent(MotionEvent event) {

        // The controller may call back into selectObject or setPosition, which set consumeEvents
        // before it is returned below.
        multiTouchController.onTouchEvent(event);

        return consumeEvents;
    }

    /**
     * Get the object to drag.
     *
     * @param touchPoint info about the points affecting the object.
     * @return The draggable object. This can be any object; null is not draggable.
     */
    @Override
    public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
        // Returning this for every point makes the whole view one target, so no gesture is ignored
        // for landing outside the controls.
        return this;
    }

    /**
     * Let draggable objects know that they have been selected (or unselected).
     *
     * @param selectedObject         Draggable object being manipulated. Null if all work is done.
     * @param touchPoint             Current pointer position and pressure info.
     */
    @Override
    public void selectObject(Object selectedObject, MultiTouchController.PointInfo touchPoint) {
        // Remapping here as well as in setPosition refreshes the state when a gesture starts or
        // ends, not only when points move.
        touchPointChanged(touchPoint);
    }

    /**
     * Set the position and scale of an object.
     *
     * @param draggedObject          Draggable object being manipulated.
     * @param object                 Position and scale vector for the draggedObject.
     * @param touchPoint             Pointer and pressure info.
     * @return true if the position was set as requested, false otherwise.
     */
    @Override
    public boolean setPosition(Object draggedObject, MultiTouchController.Position object,
                               MultiTouchController.PointInfo touchPoint) {
        touchPointChanged(touchPoint);
        return true;
    }

    /**
     * Copies the point info first because both mapping methods read mCurrTouchPoint; typeNone and
     * unknown types leave all state and the CAView untouched.
     */
    private void touchPointChanged(MultiTouchController.PointInfo touchPoint) {

        mCurrTouchPoint.set(touchPoint);

        switch (joystickType) {
            case typeNone:
                break;
            case typeRegular:
                doJoystick();
                break;
            case type3x3:
                doJoystick3x3();
                break;
            default:
                break;
        }
    }

    /**
     * Maps each touch point to a continuous joystick position or a button press, then sends the
     * result to the CAView when it differs enough from the last send.
     */
    private void doJoystick() {

        int numPoints = mCurrTouchPoint.getNumTouchPoints();

        // assume no touches in joystick or buttons
        consumeEvents = false;

        // When no pointer is down everything returns to centre and released.
        if( mCurrTouchPoint.isDown()) {
            // point array
            float[] xs = mCurrTouchPoint.getXs();
            float[] ys = mCurrTouchPoint.getYs();

            // assume no buttons or joystick action
            joystickX = 127; joystickY = 127; button0 = 0; button1 = 0;

            // A later point in the joystick zone overwrites an earlier one, so with two fingers
            // there the last wins; a button stays pressed if any point is on it.
            for (int i = 0; i < numPoints; i++) {
                if( joystickBufferRect.contains((int)xs[i], (int)ys[i]) ) {
                    consumeEvents = true;

                    // Points in the margin left of the square clamp to 0 and right of it to 255;
                    // inside, with left 100 and right 300, x 150 gives 50/200*255 = 63.75,
                    // truncated to 63.
                    if( xs[i] < joystickRect.left ) joystickX = 0;
                    else if( xs[i] > joystickRect.right ) joystickX = 255;
                    else joystickX = (int)(( (float)((int)xs[i]-joystickRect.left) / (joystickRect.right-joystickRect.left) ) * 255);

                    // Same mapping vertically, so touching near the top gives low values and near
                    // the bottom high ones.
                    if( ys[i] < joystickRect.top ) joystickY = 0;
                    else if( ys[i] > joystickRect.bottom ) joystickY = 255;
                    else joystickY = (int)((float)((int)ys[i]-joystickRect.top) / (joystickRect.bottom-joystickRect.top) * 255);
                }
                else if( button0Rect.contains((int)xs[i],(int)ys[i]) ) {
                    button0 = 128; consumeEvents = true;
                }
                else if( button1Rect.contains((int)xs[i],(int)ys[i]) ) {
                    button1 = 128; consumeEvents = true;
                }
            }
        }
        else {
            joystickX = 127; joystickY = 127; button0 = 0; button1 = 0;
        }

        // send stuff to CAView
        if( Math.abs(joystickX - oldjoystickX) > 3 ||
            Math.abs(joystickY - oldjoystickY) > 3 ||
            button0 != oldbutton0 || button1 != oldbutton1 ) {

            // The old values update even when no CAView is attached, so the comparison always
            // tracks the last accepted state.
            oldjoystickX = joystickX; oldjoystickY = joystickY;
            oldbutton0 = button0; oldbutton1 = button1;

            if( mCAView != null ) {
                mCAView.joy0Pos = joystickX;
                mCAView.joy1Pos = joystickY;
                mCAView.joy0Button = button0;
                mCAView.joy1Button = button1;
            }
        }
    }

    /**
     * Same flow as doJoystick, but snaps each axis to 0, 127 or 255 by which of the nine cells
     * holds the point.
     */
    private void doJoystick3x3() {

        int numPoints = mCurrTouchPoint.getNumTouchPoints();

        // assume no touches in joystick or buttons
        consumeEvents = false;

        if( mCurrTouchPoint.isDown()) {
            // point array
            float[] xs = mCurrTouchPoint.getXs();
            float[] ys = mCurrTouchPoint.getYs();

            // assume no buttons or joystick action
            joystickX = 127; joystickY = 127; button0 = 0; button1 = 0;

            for (int i = 0; i < numPoints; i++) {
                if( joystickBufferRect.contains((int)xs[i], (int)ys[i]) ) {
                    consumeEvents = true;

                    // The nine cells together tile joystickBufferRect exactly, so every point in
                    // the zone matches one cell; Rect.contains includes left and top edges but not
                    // right and bottom, so a point on an inner boundary goes to the cell right of
                    // or below it.
                    if( joystick3x3Rect1.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 0; joystickY = 0;
                    }
                    else if( joystick3x3Rect2.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 127; joystickY = 0;
                    }
                    else if( joystick3x3Rect3.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 255; joystickY = 0;
                    }
                    else if( joystick3x3Rect4.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 0; joystickY = 127;
                    }
                    else if( joystick3x3Rect5.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 127; joystickY = 127;
                    }
                    else if( joystick3x3Rect6.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 255; joystickY = 127;
                    }
                    else if( joystick3x3Rect7.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 0; joystickY = 255;
                    }
                    else if( joystick3x3Rect8.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 127; joystickY = 255;
                    }
                    else if( joystick3x3Rect9.contains((int)xs[i], (int)ys[i]) ) {
                        joystickX = 255; joystickY = 255;
                    }
                }
                else if( button0Rect.contains((int)xs[i],(int)ys[i]) ) {
                    button0 = 128; consumeEvents = true;
                }
                else if( button1Rect.contains((int)xs[i],(int)ys[i]) ) {
                    button1 = 128; consumeEvents = true;
                }
            }
        }
        else {
            joystickX = 127; joystickY = 127; button0 = 0; button1 = 0;
        }

        // send stuff to CAView
        if( Math.abs(joystickX - oldjoystickX) > 0 ||
            Math.abs(joystickY - oldjoystickY) > 0 ||
            button0 != oldbutton0 || button1 != oldbutton1 ) {

            oldjoystickX = joystickX; oldjoystickY = joystickY;
            oldbutton0 = button0; oldbutton1 = button1;

            if( mCAView != null ) {
                mCAView.joy0Pos = joystickX;
                mCAView.joy1Pos = joystickY;
                mCAView.joy0Button = button0;
                mCAView.joy1Button = button1;
            }
        }
    }

    ////////////////////////
    //DRAW ACTIONS
    ////////////////////////

    @Override
    protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced EXACTLY and the width comes from the activity rather than the
        // parent spec; the context must be a MainActivity or these casts throw ClassCastException.
        int iESWidth = ((MainActivity)getContext()).getScreenWidth();
        int iStatusHeight = ((MainActivity)getContext()).getStatusBarHeight();
        int iTBHeight = ((MainActivity)getContext()).getToolbarHeight();
        int iESHeight = heightMeasureSpec;

        if (iTBHeight == 66666) {
            iESHeight = iESHeight+iStatusHeight;
        }

        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(iESWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(iESHeight, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );
        // A new size, such as after a rotation or a toolbar change, needs the boxes rebuilt.
        resetBoxes = true;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        // Layout reads getWidth and getHeight, so it runs here after sizing and clears the flag so
        // later frames reuse the rects.
        if( resetBoxes ) {
            setupBoxes(canvas);
            resetBoxes = false;
        }

        // This flag and typeNone only hide the drawing; touch mapping in touchPointChanged does
        // not check the game-controller flag.
        if ( !MainActivity.thereisAGameController && (joystickType != typeNone)) {

            // Keep redrawing while the controls fade away
            if ((landscapePhone) && ((alpha > 32) || ((alpha > 0) && !showJoystick))) {
                // Each fading frame starts a task that sleeps about 22 ms off the UI thread and
                // then invalidates, which drives the next frame of the fade.
                new refreshJoystickView().execute("whammo");
                if (   (timeOfNextAlphaDecrease < System.currentTimeMillis())) {
                    alpha -= 2;
                    timeOfNextAlphaDecrease = (System.currentTimeMillis() + 22);
                    PaintAlpha.setAlpha(alpha);
                }
            }

            // Only the bitmaps use PaintAlpha; the backdrops keep their fixed translucency until
            // drawing stops altogether.
            if (alpha > 0) {

                canvas.drawRoundRect(joystickRectF, 10.0f, 10.0f, PaintMediumBlue);
                canvas.drawBitmap(joystickImage, null, joystickRect, PaintAlpha);

                canvas.drawRoundRect(button0RectF, 10.0f, 10.0f, PaintMediumBlue);
                canvas.drawBitmap(buttonImage, null, button0Rect, PaintAlpha);

                // With secondButton off this rect is empty, so nothing of the second button shows.
                canvas.drawRoundRect(button1RectF, 10.0f, 10.0f, PaintDarkBlue);
                canvas.drawBitmap(buttonImage, null, button1Rect, PaintAlpha);
            }
        }
    }

    /**
     * The returned string is unused; the task's only effect is an invalidate on the UI thread
     * after its sleep.
     */
    private class refreshJoystickView extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            String teststring = "asd";
            try {Thread.sleep(22); teststring = "sdf";} catch (Exception e) {};
            return teststring;
        }
        protected void onPostExecute(String result) {invalidate();}
    }

    /**
     * Builds every hit and draw rect from the view size alone; the canvas argument is not read.
     */
    private void setupBoxes( Canvas canvas ) {
        // retain aspect ratios, based on smallest dimension

        ((MainActivity)getContext()).getScreenHeight();
        ((MainActivity)getContext()).getScreenWidth();
        ((MainActivity)getContext()).getToolbarHeight();
        ((MainActivity)getContext()).getStatusBarHeight();

        // determine if phone in landscape mode for fading android controls
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscapePhone = true;
        else landscapePhone = false;

        viewWidth = getWidth();
        viewHeight = getHeight();

        // Sizing everything from the smaller side keeps the controls square and proportioned in
        // either orientation.
        int minDimension;
        if( viewHeight > viewWidth ) minDimension = viewWidth;
        else minDimension = viewHeight;

        int joystickRight, joystickLeft, joystickTop, joystickBottom;
        int button0Right, button0Left, button0Top, button0Bottom;
        int button1Right, button1Left, button1Top, button1Bottom;

        ///// Joystick
        joystickRight = viewWidth;  // make square 1/2 of smallest dimension
        // Example for a 1920x1080 view: minDimension 1080, side 540, bufferWidth 90, so the square
        // first spans 1380–1920 by 540–1080 before the shift below.
        joystickLeft = viewWidth - (minDimension*6/12);
        bufferWidth = minDimension*1/12;
        joystickBottom = viewHeight;  // makes square bottom right of screen
        joystickTop = viewHeight - (joystickRight-joystickLeft);

        // move the square in by the buffer so the touch margin stays on screen
        joystickRight -= bufferWidth;
        // Shifting by bufferWidth makes the buffer zone end exactly at the right and bottom edges;
        // in the example the square becomes 1290–1830 by 450–990 and the zone 1200–1920 by
        // 360–1080.
        joystickLeft -= bufferWidth;
        joystickTop -= bufferWidth;
        joystickBottom -= bufferWidth;

        // button 1
        if( secondButton ) {
            // Buttons are squares of side minDimension/3 stacked up the left edge; in the example
            // button1 spans 720–1080 and button0 360–720 vertically.
            button1Left = 0;
            button1Right = minDimension / 3;
            button1Bottom = viewHeight;
            button1Top = button1Bottom - (button1Right - button1Left);
            button1Rect.set(button1Left, button1Top, button1Right, button1Bottom);
            button1RectF.set(button1Rect);

            // button 0
            button0Left = 0;
            button0Right = minDimension / 3;
            button0Bottom = button1Top;
            button0Top = button1Top - (button1Right - button1Left);
            button0Rect.set(button0Left, button0Top, button0Right, button0Bottom);
            button0RectF.set(button0Rect);
        }
        else {
            // button 0
            button0Left = 0;
            button0Right = minDimension / 3;
            button0Bottom = viewHeight;
            button0Top = button0Bottom - (button0Right - button0Left);
            button0Rect.set(button0Left, button0Top, button0Right, button0Bottom);
            button0RectF.set(button0Rect);

            // button 1
            button1Left = 0;
            // A zero-size rect contains no point, so button1 can never be pressed in this layout.
            button1Top = 0;
            button1Right = 0;
            button1Bottom = 0;
            button1Rect.set(button1Left, button1Top, button1Right, button1Bottom);
            button1RectF.set(button1Rect);
        }

        // joystick rects
        joystickRect.set(joystickLeft, joystickTop, joystickRight, joystickBottom);
        // Built from the shifted square, so for the 9x9 and regular modes alike the touch zone is
        // the square plus a bufferWidth margin all round.
        joystickBufferRect.set(joystickLeft - bufferWidth, joystickTop - bufferWidth, joystickRight + bufferWidth, joystickBottom + bufferWidth);
        joystickRectF.set(joystickRect);

        // rect 1
        joystick3x3Rect1.set(
                joystickLeft - bufferWidth,
                joystickTop - bufferWidth,
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickTop + (joystickBottom - joystickTop) / 3);

        // rect 2
        joystick3x3Rect2.set(
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickTop - bufferWidth,
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickTop + (joystickBottom - joystickTop) / 3);

        // rect 3
        joystick3x3Rect3.set(
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickTop - bufferWidth,
                joystickRight + bufferWidth,
                joystickTop + (joystickBottom - joystickTop) / 3);

        // rect 4
        joystick3x3Rect4.set(
                joystickLeft - bufferWidth,
                joystickTop + (joystickBottom - joystickTop) / 3,
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3);

        // rect 5
        joystick3x3Rect5.set(
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickTop + (joystickBottom - joystickTop) / 3,
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3);

        // rect 6
        joystick3x3Rect6.set(
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickTop + (joystickBottom - joystickTop) / 3,
                joystickRight + bufferWidth,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3);

        // rect 7
        joystick3x3Rect7.set(
                joystickLeft - bufferWidth,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3,
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickBottom + bufferWidth);

        // rect 8
        joystick3x3Rect8.set(
                joystickLeft + (joystickRight - joystickLeft) / 3,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3,
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickBottom + bufferWidth);

        // rect 9
        joystick3x3Rect9.set(
                joystickLeft + (joystickRight - joystickLeft) * 2 / 3,
                joystickTop + (joystickBottom - joystickTop) * 2 / 3,
                joystickRight + bufferWidth,
                joystickBottom + bufferWidth);
    }
}
