/*
 * A ScrollView that every constructor switches to a software rendering layer, and that ignores
 * focus requests coming from WebView descendants.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyScrollView extends ScrollView
{

	public MyScrollView(Context context)
	{
		super(context);
		setLayerType_compat(View.LAYER_TYPE_SOFTWARE);
	}

	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayerType_compat(View.LAYER_TYPE_SOFTWARE);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLayerType_compat(View.LAYER_TYPE_SOFTWARE);
	}
	
	 @Override
	   public void requestChildFocus(View child, View focused) {
	      // Focus from a WebView is not passed to ScrollView, so the view does not scroll to bring
	      // a focusing WebView into sight.
	      if (!(focused instanceof WebView)) {
	         super.requestChildFocus(child, focused);
	      }
	   }
	 
	 /**
	  * Looks up setLayerType(int, Paint) by reflection and calls it with a null Paint; on any
	  * reflection failure it only prints the trace, and the view keeps its default layer.
	  */
	 public void setLayerType_compat(int layertype){
		 try {
			Method setLayerType = this.getClass().getMethod("setLayerType", 
				int.class, Paint.class);
			setLayerType.invoke(this, layertype, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	 }
}
