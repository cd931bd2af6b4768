/*
 * Feeds a navigation menu list built from MenuItemModel entries of three kinds: section headers,
 * action items with a title resource and icon, and a profile entry with a plain title and image
 * URL. Headers and other rows are two view types, so a recycled view only comes back for the same
 * kind of row. isEnabled keeps headers, separators and profile rows from being selected, while
 * getPositionWithAction and getMenuAction map between list positions and the action strings
 * callers dispatch on.
 */
package net.evvotec.app.dopa.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.R;

public class MenuListViewAdapter extends ArrayAdapter<MenuItemModel> {

	public MenuListViewAdapter(Context context) {
		super(context, 0);
	}
	
	public void addHeader( int iTitleRes ) {
		// An icon of -1 matches neither the zero-icon URL branch nor the positive-resource branch
		// in getView.
		add(new MenuItemModel( "header", iTitleRes, -1, true ));
	}

	public void addItem( String action, int iTitleRes, int iIconRes ) {
		add(new MenuItemModel( action, iTitleRes, iIconRes, false ));
	}

	public void addItem( MenuItemModel item ) {
		add( item );
	}

	public void addProfileItem( String title, String iconURL ) {
		add(new MenuItemModel( "profile", title, iconURL ) );
	}

	@Override
	public int getItemViewType(int position) {
		// Values must stay within 0..getViewTypeCount()-1, which is why there are exactly two.
		return getItem(position).isHeader ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		MenuItemModel data = getItem(position);
		if(data.action == "sep") {
			return false; // separator
		}
		// Because && binds tighter than ||, this disables any row flagged as profile, plus a
		// "profile" action row whose title is the guest title.
		if(data.isProfile || data.action == "profile" && data.titleRes == R.string.title_user_guest ) {
			return false; // profile item / guest profile
		}
		return !getItem(position).isHeader;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        MenuItemModel data = getItem(position);
        
        ViewHolder holder = null;

        if (convertView == null) {
        	// The layout is chosen only when inflating; getItemViewType makes sure a recycled view
        	// already has the right layout for this row's kind.
        	int listRes = data.isHeader ? R.layout.list_view_menu_row_header : R.layout.list_view_menu_row;
        	
        	convertView = LayoutInflater.from(getContext()).inflate(listRes, null);
        	
			TextView textHolder = (TextView) convertView.findViewById(R.id.row_menu_title);
			ImageView imageHolder = (ImageView) convertView.findViewById(R.id.row_menu_icon);

			// The holder caches the child views so later binds skip findViewById; its action is
			// that of the first row bound to this view.
			convertView.setTag(new ViewHolder(data.action, textHolder, imageHolder));
        }

        // The separator row's line is hidden on every bind, as a recycled row keeps the last state.
        ImageView sep = (ImageView) convertView.findViewById(R.id.row_menu_sep);
        if( sep != null ) {
        	sep.setVisibility(data.action == "sep" ? View.INVISIBLE : View.VISIBLE);
        }

        if(convertView != null) {
        	Object t = convertView.getTag();
        	// A view whose tag is not a ViewHolder leaves holder null, and the row is returned
        	// unbound.
        	holder = (t instanceof ViewHolder) ? (ViewHolder) t : null;
        }

        if (data != null && holder != null) {
			if(holder.textHolder != null) {
				// Profile rows, and rows with no title resource, show the plain title string
				// instead.
				if(!data.isProfile && data.titleRes != 0) {
					holder.textHolder.setText(data.titleRes);
				}
				else {
					holder.textHolder.setText(data.title);
				}
			}

			Globals.setFontKanda(holder.textHolder, true);

			if(holder.imageHolder != null) {
				if(data.isProfile) {
					AQuery aq = new AQuery(holder.imageHolder);
					DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
					ImageOptions options = new ImageOptions();
					// 40 dp in pixels: densityDpi 480 gives 120, and 240 gives 60.
					options.round = dm.densityDpi * 40 / 160;
					options.targetWidth = dm.densityDpi * 40 / 160;
					aq.id(holder.imageHolder).image(data.iconURL, options);
					holder.imageHolder.setVisibility(View.VISIBLE);
				}
				else if(data.iconRes == 0 && data.iconURL != null && !data.iconURL.isEmpty()) {
					AQuery aq = new AQuery(holder.imageHolder);
					DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
					ImageOptions options = new ImageOptions();
					options.targetWidth = dm.densityDpi * 32 / 160;
					aq.id(holder.imageHolder).image(data.iconURL, options);
					holder.imageHolder.setVisibility(View.VISIBLE);
				}
				else if(data.iconRes > 0) {
					holder.imageHolder.setVisibility(View.VISIBLE);
					holder.imageHolder.setImageResource(data.iconRes);
				}
				else {
					// Rows without any icon drop the image view from layout so the title takes its
					// space.
					holder.imageHolder.setVisibility(View.GONE);
				}
			}            
        }
        
        return convertView;
    }
	
	/**
	 * Returns the first row whose action matches, or 0 when none does, so "not found" looks the
	 * same as the first row.
	 */
	public int getPositionWithAction(String action) {
		int pos = 0, cnt = getCount();
		for(int i=0; i<cnt; ++i) {
			MenuItemModel data = getItem(i);
			if(data.action.equals(action)) {
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	public String getMenuAction(int pos) {
		// The position must be inside the list.
		String result = getItem(pos).action;
		return result;
	}
	
	/**
	 * Attached as the row's tag to hold the views found at inflation.
	 */
	public static class ViewHolder {
		public final ImageView imageHolder;
		public final TextView textHolder;
		public final String action;
		
		public ViewHolder(String action, TextView textHolder, ImageView imageHolder) {
			this.action = action;
			this.textHolder = textHolder;
			this.imageHolder = imageHolder;
		}
	}
}
