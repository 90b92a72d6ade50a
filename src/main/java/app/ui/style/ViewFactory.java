/*
 * Static factory helpers that build the screen's views and their state-dependent backgrounds.
 * Layout methods inflate XML through the shared ZenlaroClientProxy inflater with a null parent, or
 * build a LinearLayout in code, and some then apply a scroll style or keyboard handling. Drawable
 * methods take colors and widths from style objects (Canvas2, Metrics), images from a ValueSource,
 * or resource drawables that are mutated before tinting, and map view states to them in a
 * StateListDrawable. A StateListDrawable shows the first entry, in the order added, whose state
 * set matches, so the order of addState calls decides what is drawn. Many methods need the proxy
 * to already hold an Activity or a LayoutInflater.
 */
package app.ui.style;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.bitmap2.BitmapUtils;
import app.icon.IconSize;
import app.model2.Canvas2;
import app.model2.Metrics;
import app.model2.ValueSource;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import event.EventInfo;

/**
 * Has no fields; every public method returns a newly built view, bitmap or drawable, so callers
 * own what they get back.
 */
public class ViewFactory {

	/**
	 * Inflating with a null parent means no layout params are generated from the XML root; the
	 * caller must set them, or accept the container's defaults, when adding the view.
	 */
	public static LinearLayout createDummyLayout() {
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.dummy_layout, null);
	}
	
	/**
	 * A dummy layout that hides the soft keyboard when it gains the focus.
	 */
	public static LinearLayout createFocusableDummyLayout() {
		
		LinearLayout layout = createDummyLayout();
		
		// Lets other code dismiss the soft keyboard by moving focus onto this layout; the listener
		// captures the layout itself as the view passed to the keyboard helper.
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				
				// Only gaining focus hides the keyboard; losing focus does nothing.
				if (hasFocus) {
				
					KeyboardHelper.hideKeyboard(layout);
					
				}

			}
		});
				
		return layout;
		
	}
	

	/**
	 * Same layout as inflateGoogleMapsFragmentView, but inflated with the proxy's shared inflater
	 * instead of one supplied by the caller.
	 */
	public static View createGoogleMapsFragmentView() {
		return ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_google_maps_fragment_screen_view, null);
	}
	

	/**
	 * Uses the caller's inflater, so the view takes that inflater's context and theme.
	 */
	public static View inflateGoogleMapsFragmentView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.synevel_google_maps_fragment_screen_view, null);
	}
	
	
	public static LinearLayout createButtonLayout() {
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_layout_button, null);
	}
	
	/**
	 * dropDown is passed as the tableMode argument of createTextFieldDrawable with listMode false,
	 * so the color -1 is never applied. With dropDown true the field gets the full enabled,
	 * focused and pressed looks; with false every state maps to the disabled or disabled-selected
	 * drawables, and only focus changes its look.
	 */
	public static EditText createStandardEditText(Context context, Canvas2 style, boolean dropDown) {
		
		EditText result = (EditText)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_standard_edittext, null);
				
		ViewUtils.setBackgroundDrawable(result, ViewFactory.createTextFieldDrawable(style, false, -1, dropDown));		
		
		result.setHighlightColor(style.getHighlightColor());
		// Selecting all text on focus makes the first keystroke replace the current value instead
		// of appending to it.
		result.setSelectAllOnFocus(true);
		
		return result;
		
	}
	
	public static TableLayout createStandardTableLayout() {
		return (TableLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_standard_table_layout, null);		
	}
	
	public static TextView createStandardTextView() {
		return (TextView)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_standard_textview, null);		
	}

	public static TextView createQuestionTextView() {
		
		TextView result = (TextView)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_questiontext, null);		
			
		// Applies the same FontSizes.labelGap padding on all four sides, replacing whatever
		// padding the XML layout set.
		int labelGap = FontSizes.labelGap;
		result.setPadding(labelGap, labelGap, labelGap, labelGap);
		
		return result;
		
	}
	
	
	public static LinearLayout createSimpleScreenContentLayout() {
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_simple_screen_content_linear_layout, null);
	}

	public static ScrollView createSimpleScreenScrollView(EventInfo eventInfo) {
		
		ScrollView result = (ScrollView)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_simple_screen_content_scrollview, null);
		// The scroll style is applied after inflation, so values from eventInfo override the XML
		// attributes they touch.
		ViewStyleHelper.applyScrollViewStyle(result, eventInfo);
		return result;
		
	}

	public static LinearLayout createTableFormNavigationLayout() {
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.table_form_navigation_linear_layout, null);
	}
	
	/**
	 * Built in code rather than inflated: vertical, full parent width, height wrapping its
	 * children.
	 */
	public static ViewGroup createComplexMainLayout(Context context) {
		
		LinearLayout result = new LinearLayout(context);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.VERTICAL);
		// The fixed content description gives accessibility services a name for this container.
		result.setContentDescription("ComplexMainLinearLayout");
		return result;
		
	}
	
		
	/**
	 * Draws a filled, right-pointing triangle centred in a transparent square bitmap of squareSize
	 * pixels in the given color; with isLeft true the bitmap is rotated 90 degrees clockwise, so
	 * the apex points down.
	 */
	public static BitmapDrawable createTriangleIconDrawable(Context context, boolean isLeft, int squareSize, int color) {
		
	    Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    paint.setStrokeWidth(3);
	    paint.setAntiAlias(true);
	    paint.setColor(color);
	    
	    PointF topLeft;
	    PointF bottomLeft;
	    PointF right;
	    
        // Worked example for squareSize 48: topLeft (18, 16), bottomLeft (18, 32), right (30, 24).
        // The triangle spans x 18 to 30 and y 16 to 32, so its box is centred on (24, 24), which
        // keeps it centred after a rotation.
        topLeft = new PointF((float) squareSize / (float)8 * (float)3, (float) squareSize / (float)3);
	    bottomLeft = new PointF(topLeft.x, topLeft.y + squareSize / (float)3);
	    right = new PointF(topLeft.x + squareSize / (float)4, topLeft.y + squareSize / (float)6);
	    
	    
	    Path path = new Path();	    
	    path.moveTo(topLeft.x, topLeft.y);
	    path.lineTo(bottomLeft.x, bottomLeft.y);
	    path.lineTo(right.x, right.y);
	    // The path returns to its start and is closed so the fill covers the whole triangle.
	    path.lineTo(topLeft.x, topLeft.y);
	    path.close();
	    
	    canvas.drawPath(path, paint);
	    
	    if (isLeft) {
	    	
	    Matrix matrix = new Matrix();
	    matrix.postRotate(90);
		// Builds a new rotated, filtered bitmap from the drawn one; as the source is square, the
		// result keeps the same width and height.
		return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		
	    }
	    else {
	    	
	    	return new BitmapDrawable(context.getResources(), bitmap);
	    	
	    }
	
	}

	
	/**
	 * Vertical full-width container whose FOCUS_BEFORE_DESCENDANTS setting makes focus requests
	 * try the group itself before offering focus to its children.
	 */
	public static ViewGroup createFocusBlockingLayout(Context context) {
	
		LinearLayout result = new LinearLayout(context);
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.VERTICAL);
		result.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		return result;
		
	}

	/**
	 * Returns a mutable copy of the bitmap, in the config reported by BitmapUtils.configOf, with a
	 * rectangle stroked along its edges; the input bitmap is left unchanged.
	 */
	public static Bitmap addStrokeToBitmap(Bitmap bitmap, int strokeColor, float strokeWidth) {
	    
		Bitmap newBitmap = bitmap.copy(BitmapUtils.configOf(bitmap), true);
	    
	    Canvas canvas = new Canvas(newBitmap);
	    
	    Paint paint1 = new Paint();
	    paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(strokeColor);
        paint1.setStrokeWidth(strokeWidth);
        
	    // The stroke is centred on the bitmap's edges, so only about half its width lands inside;
	    // a strokeWidth of 4 leaves roughly 2 visible pixels along each side.
	    canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint1);
	    
	    return newBitmap;
	    
	}
	
	/**
	 * @param mode 1: stroke only, otherwise fill and stroke
	 */
	public static StateListDrawable createDefaultStateDrawable(byte mode, int[] color) {
		// Same as createColoredStateDrawable with pressed and focused handling switched on.
		return createColoredStateDrawable(mode, color, true);
	}
	
	/**
	 * Builds flat rectangle backgrounds from two colors: color[0] for the idle look and color[1]
	 * for pressed or focused looks. The array needs at least two entries even when
	 * handlePressedState is false, because all four shapes are colored first. Mode 1 draws the
	 * idle shape as an outline only; any other mode fills it.
	 */
	public static StateListDrawable createColoredStateDrawable(byte mode, int[] color, boolean handlePressedState) {
		
        StateListDrawable d = new StateListDrawable();
                
        // 2 dp converted to pixels and truncated to an int; at density 2.0 this gives 4 px, at 1.5
        // it gives 3 px.
        int strokeWidth = (int)DisplayUtils.dpToPx(2f);
        
        ShapeDrawable shape1 = new ShapeDrawable(new RectShape());        
        ShapeDrawable shape2 = new ShapeDrawable(new RectShape());
        ShapeDrawable shape3 = new ShapeDrawable(new RectShape());
        ShapeDrawable shape4 = new ShapeDrawable(new RectShape());
               
        shape1.getPaint().setColor(color[0]);
        shape2.getPaint().setColor(color[1]);
        shape3.getPaint().setColor(color[1]);
        shape4.getPaint().setColor(color[0]);
        
        // Only the idle shapes (shape1, shape4) depend on mode; the pressed and focused shapes are
        // always filled.
        if (mode != 1) {
        
        	shape1.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);	
            shape1.getPaint().setStrokeWidth(strokeWidth);
        	
        	shape4.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            shape4.getPaint().setStrokeWidth(strokeWidth);

        } else {

            shape1.getPaint().setStyle(Paint.Style.STROKE);
            shape1.getPaint().setStrokeWidth(strokeWidth);

            shape4.getPaint().setStyle(Paint.Style.STROKE);
            shape4.getPaint().setStrokeWidth(strokeWidth);

        }      
        
        shape2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape2.getPaint().setStrokeWidth(strokeWidth);
        
        shape3.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape3.getPaint().setStrokeWidth(strokeWidth);        

        // The four entries cover every combination of focused and pressed: neither gives shape1,
        // both give shape2, focused only gives shape3, pressed only gives shape2. shape2 and
        // shape3 share color[1], so pressed and focused look the same.
        if (handlePressedState) {
        
	        d.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed }, shape1); 
	        d.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, shape2);
	        d.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, shape3); 
	        d.addState(new int[] { android.R.attr.state_pressed }, shape2); 
	        
        }
        else {
        	
	        // The empty state set matches every state, so with handlePressedState false the view
	        // always shows shape4 in color[0].
	        d.addState(new int [] { }, shape4); 
	        
        }
             
        return d;
        
	}
	

	/**
	 * bitmap1 is the normal image and bitmap2 the pressed image; both are wrapped with the
	 * Activity's resources so they scale for its screen density.
	 */
	public static StateListDrawable createBitmapStateDrawable(Bitmap bitmap1, Bitmap bitmap2) {
		
		StateListDrawable d = new StateListDrawable();
		
		Resources res = ZenlaroClientProxy.getInstance().getActivity().getResources();
		
		BitmapDrawable bitmap1d = new BitmapDrawable(res, bitmap1);
		BitmapDrawable bitmap2d = new BitmapDrawable(res, bitmap2);
		
		// Entries are tried in order, so this first one takes every unpressed state and pressing
		// is what switches to bitmap2.
		d.addState(new int[] { -android.R.attr.state_pressed }, bitmap1d); 
		d.addState(new int[] { android.R.attr.state_pressed }, bitmap2d);
		d.addState(new int[] { android.R.attr.state_focused }, bitmap2d);
		d.addState(new int [] { }, bitmap1d);           

		return d;
		
	}
		
		
	/**
	 * Selected items use the selected frame color with a 2 px line; others use the frame color
	 * with a 1 px line. Pressed or selected views get a round-rect highlight of that frame color
	 * filled with the pressed background color, and all other states get the plain stroke
	 * drawable.
	 */
	public static StateListDrawable createSelectableStateDrawable(Canvas2 style, boolean selected, int intensityMode) {
		
		StateListDrawable d = new StateListDrawable();
		
		int mainColor;
		
		if (selected) {
			
			mainColor = style.getSelectedFrameColor();
			
		}
		else {
			
			mainColor = style.getFrameColor();
			
		}
	 
		int lineWidth;
		
		if (selected) {
			
			lineWidth = 2;
			
		}
		else {
			
			lineWidth = 1;
			
		}
				
		ShapeDrawable normalSd;
		
		// intensityMode 0 draws the idle stroke in the frame color; any other value passes color
		// 0, which in ARGB is fully transparent, so the idle item shows no visible frame.
		if (intensityMode == 0) { 
				
			normalSd = ViewStyleHelper.createStrokeDrawable(mainColor, lineWidth);
			
		}
		else { 
		
			normalSd = ViewStyleHelper.createStrokeDrawable(0, lineWidth);
			
		}
		
		ShapeDrawable highlightedSd = ViewStyleHelper.createRoundRectDrawable(mainColor, style.getPressedBackgroundColor(), 2f);
		
		d.addState(new int[] { android.R.attr.state_pressed }, highlightedSd);
	    d.addState(new int[] { android.R.attr.state_selected }, highlightedSd);
	    d.addState(new int [] { }, normalSd);

		return d;
		
	}

	/**
	 * Idle views get a stroke of color 0 and width 0, which draws nothing visible; pressed or
	 * selected views get a selection-colored highlight.
	 */
	public static StateListDrawable createSelectionStateDrawable(Canvas2 style) {
			
		StateListDrawable d = new StateListDrawable();
		
		// The frame color borders the highlight. For the fill, a selection color of 0xFF3366CC
		// becomes 0x403366CC, an alpha of 64 out of 255, about 25% opacity.
		int frameColor = style.getSelectionFrameColor();
		
		
		ShapeDrawable normalSd;

		int lineWidth = 0;

		normalSd = ViewStyleHelper.createStrokeDrawable(0, lineWidth);
			
		
		// selection color with its alpha replaced by 0x40
		ShapeDrawable highlightedSd = ViewStyleHelper.createRoundRectDrawable(frameColor, style.getSelectionColor() & 0x00ffffff | 0x40000000, 1f);
		
		d.addState(new int[] { android.R.attr.state_pressed }, highlightedSd);
	    d.addState(new int[] { android.R.attr.state_selected }, highlightedSd);
	    d.addState(new int [] { }, normalSd);

		return d;
		
	}

	
	/**
	 * Builds the image background for a check control. invert switches every image to the
	 * ValueSource's inverted family. toggle mode picks among unchecked, checked and pressed images
	 * by the selected, focused, pressed, enabled and window-focus states, and table mode adds
	 * framed copies for focused states. Otherwise only the selected state matters, choosing
	 * between the two multi-selection images.
	 */
	public static StateListDrawable createCheckableStateDrawable(boolean toggle, ValueSource valueSource, Canvas2 checkboxStyle, boolean table, boolean invert) {
		
		StateListDrawable d = new StateListDrawable();
		
		int frameColor = checkboxStyle.getFocusColor();
		
		Resources res = ZenlaroClientProxy.getInstance().getActivity().getResources();
				
		Bitmap defaultBitmap1;
		
		if (!invert) {
			defaultBitmap1 = (Bitmap)valueSource.getUncheckedImage(false);
		}
		else {
			defaultBitmap1 = (Bitmap)valueSource.getInvertedUncheckedImage(false);
		}

		Bitmap defaultBitmap2;
		
		if (!invert) {
			defaultBitmap2 = (Bitmap)valueSource.getUncheckedImage(true);
		}
		else {
			defaultBitmap2 = (Bitmap)valueSource.getInvertedUncheckedImage(true);
		}

		Bitmap checkedBitmap1;
		
		if (!invert) {
			checkedBitmap1 = (Bitmap)valueSource.getCheckedImage();
		}
		else {
			checkedBitmap1 = (Bitmap)valueSource.getInvertedCheckedImage();
		}
		
		
		Bitmap checkedBitmap2;

		if (!invert) {
			checkedBitmap2 = (Bitmap)valueSource.getMultiSelectionImage(false);
		}
		else {
			checkedBitmap2 = (Bitmap)valueSource.getInvertedMultiSelectionImage(false);
		}
		
		Bitmap checkedBitmap3;

		if (!invert) {
			checkedBitmap3 = (Bitmap)valueSource.getMultiSelectionImage(true);
		}
		else {
			checkedBitmap3 = (Bitmap)valueSource.getInvertedMultiSelectionImage(true);
		}
		
		
		// The focus frame is drawn with UiDimens.lineInset as stroke width in the style's focus
		// color; as addStrokeToBitmap centres the stroke on the edges, about half of it is
		// visible.
		float strokeWidth = UiDimens.lineInset;
				
		Bitmap defaultFrameBitmap1 = ViewFactory.addStrokeToBitmap(defaultBitmap1, frameColor, strokeWidth);
		Bitmap checkedFrameBitmap1 = ViewFactory.addStrokeToBitmap(checkedBitmap1, frameColor, strokeWidth);
		// This framed copy is made from defaultBitmap2, the pressed unchecked image, and is what
		// table mode shows while pressed and focused.
		Bitmap checkedFrameBitmap2 = ViewFactory.addStrokeToBitmap(defaultBitmap2, frameColor, strokeWidth);
		
		BitmapDrawable defaultFrameBitmap1d = new BitmapDrawable(res, defaultFrameBitmap1);
		BitmapDrawable checkedFrameBitmap1d = new BitmapDrawable(res, checkedFrameBitmap1);
		BitmapDrawable checkedFrameBitmap2d = new BitmapDrawable(res, checkedFrameBitmap2);
				
		BitmapDrawable defaultBitmap1d = new BitmapDrawable(res, defaultBitmap1);
		BitmapDrawable defaultBitmap2d = new BitmapDrawable(res, defaultBitmap2);
		BitmapDrawable checkedBitmap1d = new BitmapDrawable(res, checkedBitmap1);
		BitmapDrawable checkedBitmap2d = new BitmapDrawable(res, checkedBitmap2);
		BitmapDrawable checkedBitmap3d = new BitmapDrawable(res, checkedBitmap3);
				

 
		// Every toggle entry requires state_enabled, so a disabled view matches none of them and
		// no image is selected.
		if (toggle) {

			// The first two entries cover an enabled view whose window lacks focus, showing plain
			// checked or unchecked images so no pressed or frame look stays visible while another
			// window is in front.
			d.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, checkedBitmap1d);
			
			d.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, defaultBitmap1d);

			
			if (table) {
				
				// pressed with frame
				d.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, checkedFrameBitmap2d);
	
				d.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, checkedFrameBitmap2d);
	
			}
			else {
				
				// pressed without frame
				d.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, defaultBitmap2d);

				d.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, defaultBitmap2d);

			}
			
			// Pressed without focus shows defaultBitmap2 whether the item is checked or not.
			d.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed, android.R.attr.state_enabled }, defaultBitmap2d); 
	        
			d.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_pressed, android.R.attr.state_enabled }, defaultBitmap2d);
	        

			// Worked example in table mode: enabled, focused, checked, not pressed, window
			// focused. The window-unfocused and pressed entries fail, so this entry matches and
			// shows the framed checked image.
			if (table) {
				
				// focused checked state with frame
				d.addState(new int [] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, checkedFrameBitmap1d);
				
				// focused unchecked state with frame
				d.addState(new int [] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, defaultFrameBitmap1d);

			}
			else {
			
				d.addState(new int [] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, checkedBitmap1d);
					
				d.addState(new int [] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, defaultBitmap1d);
					
			}
				
			// checked state without frame
			d.addState(new int [] { android.R.attr.state_selected, android.R.attr.state_enabled }, checkedBitmap1d);
				
			// unchecked state without frame
			d.addState(new int [] { -android.R.attr.state_selected, android.R.attr.state_enabled }, defaultBitmap1d);
				
		}
		else {
			
			// Both window-unfocused entries map to the same images as the two entries after them,
			// so in this mode the result depends only on whether the view is selected.
			d.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_window_focused }, checkedBitmap3d);
			d.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_window_focused }, checkedBitmap2d);

			d.addState(new int [] { android.R.attr.state_selected }, checkedBitmap3d);
			d.addState(new int [] { -android.R.attr.state_selected }, checkedBitmap2d);
		
		}
		
		return d;
		
	}
	


	/**
	 * Builds a text field background from resource shapes restroked with Metrics values:
	 * FontSizes.minLeftPad width in metrics.getMargin() for default and disabled,
	 * FontSizes.minMultiLinePad width in metrics.getCount() for selected, pressed and
	 * disabled-selected.
	 */
	public static StateListDrawable createTextFieldStateDrawable(Context context, Metrics metrics, boolean table) {
		
		StateListDrawable d = new StateListDrawable();
		
		// mutate() gives this drawable its own state, so setStroke changes only this copy and not
		// other drawables loaded from the same resource. The cast fails with ClassCastException if
		// the resource is not a GradientDrawable.
		GradientDrawable defaultDrawable1 = (GradientDrawable)ViewFactory.loadDrawable(context, R.drawable.textfield_zenlaro_default).mutate();
		defaultDrawable1.setStroke(FontSizes.minLeftPad, metrics.getMargin());
		
		GradientDrawable selectedDrawable1 = (GradientDrawable)ViewFactory.loadDrawable(context, R.drawable.textfield_zenlaro_selected).mutate();
		selectedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getCount());
		
		GradientDrawable disabledDrawable1 = (GradientDrawable)ViewFactory.loadDrawable(context, R.drawable.textfield_zenlaro_disabled).mutate();
		disabledDrawable1.setStroke(FontSizes.minLeftPad, metrics.getMargin());
	
		GradientDrawable pressedDrawable1 = (GradientDrawable)ViewFactory.loadDrawable(context, R.drawable.textfield_zenlaro_pressed).mutate();
		pressedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getCount());
		
		GradientDrawable disabledSelectedDrawable1 = (GradientDrawable)ViewFactory.loadDrawable(context, R.drawable.textfield_zenlaro_disabled_selected).mutate();
		disabledSelectedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getCount());
		
		
		// Table order: window unfocused gives default or disabled by enabled state; then pressed;
		// enabled and focused gives selected; enabled gives default; focused (disabled by now)
		// gives disabled-selected; everything else gives disabled.
		if (table) {
		
			d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, defaultDrawable1);
	        	
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledDrawable1);
	    	
	        d.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable1);
	        
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selectedDrawable1);
	        
	        d.addState(new int [] { android.R.attr.state_enabled }, defaultDrawable1); 
			            	
	        d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedDrawable1); 
			           
	        d.addState(new int [] { }, disabledDrawable1);
	        
		}
		else {
		
	        // Outside table mode every state maps to the disabled drawable except focused ones,
	        // which show disabled-selected.
	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledDrawable1);
	        	
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledDrawable1);
	    	
	        d.addState(new int[] { android.R.attr.state_pressed }, disabledDrawable1);
	    	
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelectedDrawable1);
	        
	        d.addState(new int [] { android.R.attr.state_enabled }, disabledDrawable1); 
	            	
			d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedDrawable1);    
			        
	        d.addState(new int [] { }, disabledDrawable1);
	        
		}
		
		return d;
	            
	}

	
	/**
	 * Invalid-input variant of createTextFieldStateDrawable. Each resource must be a LayerDrawable
	 * with at least two GradientDrawable layers; layer 0 is filled with metrics.getDepth() and
	 * both layers are restroked, with widths following the normal variant.
	 */
	public static StateListDrawable createInvalidTextFieldStateDrawable(Metrics metrics, boolean table) {
		
		Activity activity = ZenlaroClientProxy.getInstance().getActivity();
		
		StateListDrawable d = new StateListDrawable();
		
		// Default
		LayerDrawable defaultLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_default_invalid).mutate();
		// Mutating the LayerDrawable also mutates its child layers, so tinting the layers below
		// does not leak into other users of the resource.
		GradientDrawable defaultDrawable1 = (GradientDrawable)defaultLd.getDrawable(0);
		GradientDrawable defaultDrawable2 = (GradientDrawable)defaultLd.getDrawable(1);
		defaultDrawable1.setColor(metrics.getDepth());
		defaultDrawable1.setStroke(FontSizes.minLeftPad, metrics.getMargin());
		defaultDrawable2.setStroke(FontSizes.minLeftPad, metrics.getMargin());
		
		
		// Focused
		LayerDrawable selectedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_selected_invalid).mutate();
		GradientDrawable selectedDrawable1 = (GradientDrawable)selectedLd.getDrawable(0);
		GradientDrawable selectedDrawable2 = (GradientDrawable)selectedLd.getDrawable(1);
		selectedDrawable1.setColor(metrics.getDepth());
		selectedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getDepth());
		selectedDrawable2.setStroke(FontSizes.minMultiLinePad, metrics.getDepth());
		
		// Disabled
		LayerDrawable disabledLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled_invalid).mutate();
		GradientDrawable disabledDrawable1 = (GradientDrawable)disabledLd.getDrawable(0);
		GradientDrawable disabledDrawable2 = (GradientDrawable)disabledLd.getDrawable(1);
		disabledDrawable1.setColor(metrics.getDepth());
		disabledDrawable1.setStroke(FontSizes.minLeftPad, metrics.getDepth());
		disabledDrawable2.setStroke(FontSizes.minLeftPad, metrics.getMargin());
		
		
		// Pressed
		LayerDrawable pressedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_pressed_invalid).mutate();
		GradientDrawable pressedDrawable1 = (GradientDrawable)pressedLd.getDrawable(0);
		GradientDrawable pressedDrawable2 = (GradientDrawable)pressedLd.getDrawable(1);
		pressedDrawable1.setColor(metrics.getDepth());
		pressedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getDepth());
		pressedDrawable2.setStroke(FontSizes.minMultiLinePad, metrics.getDepth());
		
		// Disabled selected
		LayerDrawable disabledSelectedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled_selected_invalid).mutate();
		GradientDrawable disabledSelectedDrawable1 = (GradientDrawable)disabledSelectedLd.getDrawable(0);
		GradientDrawable disabledSelectedDrawable2 = (GradientDrawable)disabledSelectedLd.getDrawable(1);
		disabledSelectedDrawable1.setColor(metrics.getDepth());
		disabledSelectedDrawable1.setStroke(FontSizes.minMultiLinePad, metrics.getDepth());
		disabledSelectedDrawable2.setStroke(FontSizes.minMultiLinePad, metrics.getMargin());
		
	
		// Same state order and coverage as in createTextFieldStateDrawable, with the layered
		// invalid drawables in place of the plain ones.
		if (table) {

	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, defaultLd);
	        		
			d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledLd);
			
			d.addState(new int[] { android.R.attr.state_pressed }, pressedLd);
			
			d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selectedLd);
			
			d.addState(new int [] { android.R.attr.state_enabled }, defaultLd); 
				
			d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedLd); 
	            			
			d.addState(new int [] { }, disabledLd);
			
		}
		else {
			
	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledLd);
	            
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledLd);
	            
	        d.addState(new int[] { android.R.attr.state_pressed }, disabledLd);
			
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelectedLd);
			
	        d.addState(new int [] { android.R.attr.state_enabled }, disabledLd); 
	                
	        d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedLd);    
	            			
	        d.addState(new int [] { }, disabledLd);
	
		}
		
		
		return d;
				
	}

	/**
	 * Single point through which this class loads resource drawables, delegating to
	 * ViewUtils.loadDrawable.
	 */
	private static Drawable loadDrawable(Context context, int rid) {
		return ViewUtils.loadDrawable(context, rid);
	}
	
	/**
	 * Text field background colored from a Canvas2 style: border color at FontSizes.minLeftPad
	 * width for default and disabled, focus color at FontSizes.minMultiLinePad width for selected,
	 * pressed and disabled-selected. In listMode each drawable's fill is replaced by color;
	 * otherwise color is ignored.
	 */
	public static StateListDrawable createTextFieldDrawable(Canvas2 style, boolean listMode, int color, boolean tableMode) {
		
		Activity activity = ZenlaroClientProxy.getInstance().getActivity();
		
		StateListDrawable d = new StateListDrawable();
		
		GradientDrawable defaultDrawable = (GradientDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_default).mutate();
		defaultDrawable.setStroke(FontSizes.minLeftPad, style.getBorderColor());
		
		if (listMode) {
			
			defaultDrawable.setColor(color);
			
		}
		
		GradientDrawable selectedDrawable = (GradientDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_selected).mutate();
		selectedDrawable.setStroke(FontSizes.minMultiLinePad, style.getFocusColor());
		
		if (listMode) {

			selectedDrawable.setColor(color);
			
		}
		
		GradientDrawable disabledDrawable = (GradientDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled).mutate();
		disabledDrawable.setStroke(FontSizes.minLeftPad, style.getBorderColor());
		
		if (listMode) {

			disabledDrawable.setColor(color);			
		}
	
		GradientDrawable pressedDrawable = (GradientDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_pressed).mutate();
		pressedDrawable.setStroke(FontSizes.minMultiLinePad, style.getFocusColor());

		pressedDrawable.setStroke(FontSizes.minMultiLinePad, style.getFocusColor());

		if (listMode) {

			pressedDrawable.setColor(color);
			
		}
		
		GradientDrawable disabledSelectedDrawable = (GradientDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled_selected).mutate();
		disabledSelectedDrawable.setStroke(FontSizes.minMultiLinePad, style.getFocusColor());
		
		if (listMode) {

			disabledSelectedDrawable.setColor(color);
			
		}
		
		// listMode alone also switches on the full interactive state table. Worked example:
		// enabled, focused, window focused, not pressed skips the first three entries and shows
		// selectedDrawable.
		if (tableMode || listMode) {
		
			d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, defaultDrawable);
	        	
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledDrawable);
	    	
	        d.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
	        
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selectedDrawable);
	        
	        d.addState(new int [] { android.R.attr.state_enabled }, defaultDrawable); 
			            	
	        d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedDrawable); 
			           
	        d.addState(new int [] { }, disabledDrawable);
	        
		}
		else {
		
	        // Outside table and list mode every state uses the disabled look, and focused states
	        // use the disabled-selected look.
	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledDrawable);
	        	
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledDrawable);
	    	
	        d.addState(new int[] { android.R.attr.state_pressed }, disabledDrawable);
	    	
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelectedDrawable);
	        
	        d.addState(new int [] { android.R.attr.state_enabled }, disabledDrawable); 
	            	
			d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedDrawable);    
			        
	        d.addState(new int [] { }, disabledDrawable);
	        
		}
		
		return d;
		
	}

	/**
	 * Button background that can lay an optional icon over a state-dependent base. A disabled
	 * button draws its icon at alpha 128, about 50%. alphaMode 0 takes base images from the
	 * ValueSource; any other value draws flat rectangles from colors, which must then hold at
	 * least three entries: index 0 idle, 1 focused, 2 pressed. enabled is a parameter here and is
	 * not read from the view's state.
	 */
	public static StateListDrawable createButtonStateDrawable(Bitmap bitmap, byte alphaMode, int[] colors, ValueSource valueSource, boolean enabled) {
		
		Context context = ZenlaroClientProxy.getInstance().getActivity();
		
		StateListDrawable d = new StateListDrawable();

		BitmapDrawable ad = null;
		
		if (bitmap != null) {
			ad = new BitmapDrawable(context.getResources(), bitmap);
		}

		if (ad != null) {
			ad.setAlpha(enabled ? 255 : 128);
		}
		
		final int barWidth = 1;
		
		Drawable shape1;
		Drawable shape2;
		Drawable shape3;
		
		int bias = 1;
		
		// bias is half the difference between the two scaled icon sizes, using integer division,
		// and insets the icon on every side; if R0 scaled to 49 and R1 to 32, bias would be 8.
		if (alphaMode == 0) {				
			
			bias = (IconSize.sizeR0.scale(context.getResources().getDisplayMetrics().density)
					- IconSize.sizeR1.scale(context.getResources().getDisplayMetrics().density)) / 2;
			
			shape1 = new BitmapDrawable(context.getResources(), (Bitmap)valueSource.getButtonImage(false));
			shape2 = new BitmapDrawable(context.getResources(), (Bitmap)valueSource.getButtonImage(true));
			shape3 = new BitmapDrawable(context.getResources(), (Bitmap)valueSource.getButtonFocusedImage()); 
			new BitmapDrawable(context.getResources(), (Bitmap)valueSource.getButtonDisabledImage());
			
		}
		else {

			shape1 = new ShapeDrawable(new RectShape());
			Paint p1 = ((ShapeDrawable)shape1).getPaint();
			p1.setColor(colors[0]);
	        
			if (bitmap != null) {
	        	
				p1.setColor(colors[0]);	        	
	        	
			}
				        
			p1.setStyle(Paint.Style.FILL_AND_STROKE);

			
			shape2 = new ShapeDrawable(new RectShape());
			Paint p2 = ((ShapeDrawable)shape2).getPaint();
			p2.setColor(colors[2]);
			p2.setStyle(Paint.Style.FILL_AND_STROKE);

			
			shape3 = new ShapeDrawable(new RectShape());
			Paint p3 = ((ShapeDrawable)shape3).getPaint();
			p3.setColor(colors[1]);
			p3.setStyle(Paint.Style.FILL_AND_STROKE);
			       
			
			Paint p4 = new ShapeDrawable(new RectShape()).getPaint();
			p4.setColor(colors[0]);
			p4.setStyle(Paint.Style.FILL_AND_STROKE);

			// In color mode the icon is inset by barWidth, 1 pixel, on every side.
			bias = barWidth;

						
		}
		
		
		// Each layer list puts the base shape under the icon inset by bias. All four lists share
		// the same icon drawable, so its alpha applies to every state.
		if (ad != null) {
			
			// with drawable
			Drawable[] layers1 = new Drawable[2];
			layers1[0] = shape1;
			layers1[1] = ad;
			LayerDrawable layerList1 = new LayerDrawable(layers1);
			layerList1.setLayerInset(0, 0, 0, 0, 0);
			layerList1.setLayerInset(1, bias, bias, bias, bias);
			
			Drawable[] layers2 = new Drawable[2];
			layers2[0] = shape2;
			layers2[1] = ad;
			LayerDrawable layerList2 = new LayerDrawable(layers2);
			layerList2.setLayerInset(0, 0, 0, 0, 0);
			layerList2.setLayerInset(1, bias, bias, bias, bias);
			
			Drawable[] layers3 = new Drawable[2];
			layers3[0] = shape3;
			layers3[1] = ad;
			LayerDrawable layerList3 = new LayerDrawable(layers3);
			layerList3.setLayerInset(0, 0, 0, 0, 0);
			layerList3.setLayerInset(1, bias, bias, bias, bias);
			
			Drawable[] layers4 = new Drawable[2];
			layers4[0] = shape1;
			layers4[1] = ad;
			LayerDrawable layerList4 = new LayerDrawable(layers4);
			layerList4.setLayerInset(0, 0, 0, 0, 0);
			layerList4.setLayerInset(1, bias, bias, bias, bias);
			
			// As in createColoredStateDrawable, the four entries cover every focused and pressed
			// combination; a disabled button uses a single catch-all entry with the idle base.
			if (enabled) {
			
				d.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed }, layerList1); 
			    d.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, layerList2);
			    d.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, layerList3); 
			    d.addState(new int[] { android.R.attr.state_pressed }, layerList2); 
			    
			} else {
				
			    d.addState(new int [] { }, layerList4); 
			    
			}
			
		} else {
			
			if (enabled) {
				
				// without drawable
				d.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed }, shape1); 
				d.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, shape2);
				d.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, shape3); 
				d.addState(new int[] { android.R.attr.state_pressed }, shape2); 
				
				
			} else {
				
			    d.addState(new int [] { }, shape1); 
			}

		}
				
		return d;
		
	}

	/**
	 * Invalid-input variant of createTextFieldDrawable. Layer 0 of each LayerDrawable is filled
	 * with the style's invalid color; layer 1 gets the stroke and, in listMode, its fill is
	 * replaced by color, so the upper layer carries the list color.
	 */
	public static StateListDrawable createInvalidTextFieldDrawable(Canvas2 style, boolean listMode, int color, boolean tableMode) {
		
		Activity activity = ZenlaroClientProxy.getInstance().getActivity();
		
		StateListDrawable d = new StateListDrawable();
		
		// Default
		LayerDrawable defaultLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_default_invalid).mutate();
		GradientDrawable defaultDrawable1 = (GradientDrawable)defaultLd.getDrawable(0);
		GradientDrawable defaultDrawable2 = (GradientDrawable)defaultLd.getDrawable(1);
		defaultDrawable1.setColor(style.getInvalidColor());
		defaultDrawable1.setStroke(FontSizes.minLeftPad, style.getBorderColor());
		defaultDrawable2.setStroke(FontSizes.minLeftPad, style.getBorderColor());
		
		if (listMode) {
			
			defaultDrawable2.setColor(color);
			
		}
		
		// Focused
		LayerDrawable selectedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_selected_invalid).mutate();
		GradientDrawable selectedDrawable1 = (GradientDrawable)selectedLd.getDrawable(0);
		GradientDrawable selectedDrawable2 = (GradientDrawable)selectedLd.getDrawable(1);
		selectedDrawable1.setColor(style.getInvalidColor());
		selectedDrawable1.setStroke(FontSizes.minMultiLinePad, style.getInvalidColor());
		selectedDrawable2.setStroke(FontSizes.minMultiLinePad, style.getInvalidColor());
		
		if (listMode) {
		
			selectedDrawable2.setColor(color);
			
		}
		
		// Disabled
		LayerDrawable disabledLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled_invalid).mutate();
		GradientDrawable disabledDrawable1 = (GradientDrawable)disabledLd.getDrawable(0);
		GradientDrawable disabledDrawable2 = (GradientDrawable)disabledLd.getDrawable(1);
		disabledDrawable1.setColor(style.getInvalidColor());
		disabledDrawable1.setStroke(FontSizes.minLeftPad, style.getInvalidColor());
		disabledDrawable2.setStroke(FontSizes.minLeftPad, style.getBorderColor());
		
		if (listMode) {
			
			disabledDrawable2.setColor(color);
			
		}
		
		// Pressed
		LayerDrawable pressedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_pressed_invalid).mutate();
		GradientDrawable pressedDrawable1 = (GradientDrawable)pressedLd.getDrawable(0);
		GradientDrawable pressedDrawable2 = (GradientDrawable)pressedLd.getDrawable(1);
		pressedDrawable1.setColor(style.getInvalidColor());
		pressedDrawable1.setStroke(FontSizes.minMultiLinePad, style.getInvalidColor());
		pressedDrawable2.setStroke(FontSizes.minMultiLinePad, style.getInvalidColor());
		
		if (listMode) {
		
			pressedDrawable2.setColor(color);
			
		}
		
		// Disabled selected
		LayerDrawable disabledSelectedLd = (LayerDrawable)ViewFactory.loadDrawable(activity, R.drawable.textfield_zenlaro_disabled_selected_invalid).mutate();
		GradientDrawable disabledSelectedDrawable1 = (GradientDrawable)disabledSelectedLd.getDrawable(0);
		GradientDrawable disabledSelectedDrawable2 = (GradientDrawable)disabledSelectedLd.getDrawable(1);
		disabledSelectedDrawable1.setColor(style.getInvalidColor());
		disabledSelectedDrawable1.setStroke(FontSizes.minMultiLinePad, style.getInvalidColor());
		disabledSelectedDrawable2.setStroke(FontSizes.minMultiLinePad, style.getBorderColor());
		
		if (listMode) {
			
			disabledSelectedDrawable2.setColor(color);
			
		}
		
		// State order and the non-table fallback match createTextFieldDrawable, using these
		// layered drawables.
		if (tableMode || listMode) {

	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, defaultLd);
	        		
			d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledLd);
			
			d.addState(new int[] { android.R.attr.state_pressed }, pressedLd);
			
			d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selectedLd);
			
			d.addState(new int [] { android.R.attr.state_enabled }, defaultLd); 
				
			d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedLd); 
	            			
			d.addState(new int [] { }, disabledLd);
			
		}
		else {
			
	        d.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledLd);
	            
	        d.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabledLd);
	            
	        d.addState(new int[] { android.R.attr.state_pressed }, disabledLd);
			
	        d.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelectedLd);
			
	        d.addState(new int [] { android.R.attr.state_enabled }, disabledLd); 
	                
	        d.addState(new int [] { android.R.attr.state_focused }, disabledSelectedLd);    
	            			
	        d.addState(new int [] { }, disabledLd);
	
		}
		
		
		return d;
			
	}
	
	/**
	 * Flat fill background: color2 while focused, pressed or selected, otherwise color, or
	 * transparent (color 0) when am is true.
	 */
	public static StateListDrawable createColorStateDrawable(int color, int color2, boolean am) {
		
		GradientDrawable d1 = new GradientDrawable();
        
		if (am) {
			
			d1.setColor(0);
		}
		else {
			
			d1.setColor(color);
		
		}
        
        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(color2);

        StateListDrawable d = new StateListDrawable();
        
        // Focus is tested first, so a focused view always shows color2; the next entry gives the
        // idle fill when neither pressed nor selected.
        d.addState(new int[] { android.R.attr.state_focused }, d2);
        d.addState(new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected }, d1);
        d.addState(new int[] { android.R.attr.state_pressed }, d2);
        d.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }, d2 );
        d.addState(new int [] { }, d1);
        return d;
	}

	
	/**
	 * Pressed views show bitmap2 and all other states show bitmap1, each wrapped with the given
	 * context's resources.
	 */
	public static StateListDrawable createBitmapPressedDrawable(Context context, Bitmap bitmap1, Bitmap bitmap2) {

		Resources res = context.getResources();
		
		BitmapDrawable normalIcon = new BitmapDrawable(res, bitmap1);
	    BitmapDrawable pressedIcon = new BitmapDrawable(res, bitmap2);
	    
	    
	    // StateListDrawable is a Drawable itself and can be used in all widgets that accept a background or icon.
	    StateListDrawable stateListDrawable = new StateListDrawable();
	    stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedIcon);
	    stateListDrawable.addState(new int [] { }, normalIcon);
	
		
		return stateListDrawable;		

	}
	
	
	/**
	 * rightMode false uses the ValueSource's item images, true its alternate item images. Pressed
	 * is tested before selected, so a pressed selected item shows the pressed image.
	 */
	public static StateListDrawable createImageStateDrawable(Context context, ValueSource valueSource, boolean rightMode) {
		
		StateListDrawable d = new StateListDrawable();
				
		Resources res = context.getResources();
		
		Bitmap defaultBitmap;
		Bitmap pressedBitmap;
		Bitmap selectedBitmap;
	
		if (!rightMode) {
			
			defaultBitmap = (Bitmap)valueSource.getItemImage(false);
			pressedBitmap = (Bitmap)valueSource.getItemImage(true);
			selectedBitmap = (Bitmap)valueSource.getItemSelectedImage();
		
		}
		else {
			
			defaultBitmap = (Bitmap)valueSource.getAlternateItemImage(false);
			pressedBitmap = (Bitmap)valueSource.getAlternateItemImage(true);
			selectedBitmap = (Bitmap)valueSource.getAlternateItemSelectedImage();
			
		}
	
		
		BitmapDrawable defaultBitmapd = new BitmapDrawable(res, defaultBitmap);
		BitmapDrawable pressedBitmapd = new BitmapDrawable(res, pressedBitmap);
		BitmapDrawable selectedBitmapd = new BitmapDrawable(res, selectedBitmap);
		
		d.addState(new int[] { android.R.attr.state_pressed }, pressedBitmapd);
		d.addState(new int[] { android.R.attr.state_selected }, selectedBitmapd);
		d.addState(new int [] { }, defaultBitmapd);         

		return d;
		
	}

	
	/**
	 * Pressed shows pressedDrawable; both the unpressed entry and the catch-all show
	 * defaultDrawable.
	 */
	public static StateListDrawable createLayerStateDrawable(LayerDrawable defaultDrawable, LayerDrawable pressedDrawable) {
		
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { -android.R.attr.state_pressed }, defaultDrawable); 
	    d.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
	    d.addState(new int [] { }, defaultDrawable);

		return d;
		
	}

	/**
	 * Pressed is checked first and maps to transparent, so a view that is both pressed and
	 * selected is transparent; only selected and not pressed shows mColor. Example: tapping a
	 * selected row shows it as transparent until released.
	 */
	public static StateListDrawable createColorPressedDrawable(int mColor) {
		
		GradientDrawable d1 = new GradientDrawable();
        d1.setColor(Color.TRANSPARENT);
      
        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(mColor);
				
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, d1);
        stateListDrawable.addState(new int[] { android.R.attr.state_selected }, d2); 
        stateListDrawable.addState(new int [] { }, d1);
        
		return stateListDrawable;
		
	}
	
	
	
	/**
	 * One catch-all entry, so the view stays transparent in every state.
	 */
	public static StateListDrawable createTransparentStateDrawable() {
		
		GradientDrawable d1 = new GradientDrawable();
        d1.setColor(Color.TRANSPARENT);
      
        
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int [] { }, d1);
    	
		return stateListDrawable;
		
	}
	
	
	public static LinearLayout createCellLayoutNoPadding() {
		
		// Cell container without padding; the padded version is createCellLayoutPadding.
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_complex_screen_cell_linear_layout_no_padding, null);
		
	}
	
	public static LinearLayout createCellLayoutPadding() {
		
		return (LinearLayout)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_complex_screen_cell_linear_layout_padding, null);
		
	}
	
	public static ScrollView createComplexScreenScrollView(EventInfo eventInfo) {
		
		// Complex-screen scroll view styled from eventInfo after inflation, like
		// createSimpleScreenScrollView but from its own layout.
		ScrollView result = (ScrollView)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_complex_screen_content_scrollview, null);
		ViewStyleHelper.applyScrollViewStyle(result, eventInfo);
		return result;
		
	}
	
	public static ScrollView createScrollViewNoPadding(EventInfo eventInfo) {
		
		// Scroll view from a layout without padding, styled from eventInfo after inflation.
		ScrollView result = (ScrollView)ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screen_content_scrollview_no_padding, null);
		ViewStyleHelper.applyScrollViewStyle(result, eventInfo);
		return result;
		
	}
	
}
