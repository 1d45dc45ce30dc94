/*
 * Shows a list row's selection by recoloring one child view: the selected link-map color when
 * selected, the empty-background color otherwise.
 */
package com.selnovio.linkmap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.R;

public class LinkMapItemView extends RelativeLayout
{
	public LinkMapItemView(Context context)
	{
		super(context);
	}

	public LinkMapItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LinkMapItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelected(boolean selected)
	{
		// The inflated layout must contain this child; if it does not, findViewById returns null
		// and the next call throws.
		View v_selected = findViewById(R.id.v_link_map_selected);
		v_selected.setBackgroundColor(
			ContextCompat.getColor(
				getContext(),
				selected ?
					R.color.selected_linkmap_color :
					R.color.empty_backround_color
				)
			);
	}
}
