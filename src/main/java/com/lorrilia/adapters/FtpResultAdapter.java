package com.lorrilia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrilia.database.Collateral;
import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;

import java.util.ArrayList;

/**
 * Lists Collateral upload results. A position marked as processing shows a progress bar in place
 * of the ok/x icon.
 */
public class FtpResultAdapter extends ArrayAdapter<Collateral>
{	
	/**
	 * Holds list positions, not rn values, so entries refer to the adapter's current item order.
	 */
	private final ArrayList<Integer> processing = new ArrayList<Integer>();
	private int theme;
	
	/**
	 * Constructor for the Activities ListAdapter
	 * @param context Context
	 * @param resource resource to populate Listview with
	 * @param singleColumnSimpleTypeObjects list of Collateral objects
	 * @param theme theme the app currently uses
	 */
	public FtpResultAdapter(Context context, int resource,ArrayList<Collateral> singleColumnSimpleTypeObjects,int theme)
	{
		super(context, resource, singleColumnSimpleTypeObjects);
		this.theme=theme;
	}
	/**
	 * find the posiion of an element within the list based on its RN identifier
	 * @param rn Unique Identifier for this particular instance within the list
	 * @return position of RN or -1 upon failure
	 */
	public int findPositionFromRN(String rn)
	{
		int i =0;
		int count=this.getCount();
		while(i<count)
		{
			// First match wins; every item's rn must be non-null.
			if(getItem(i).getRn().equals(rn))return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Add a collateral position to be processed in our array
	 * @param pos position of the Collateral element to mark as processing
	 */
	public void addProcessingPosition(int pos)
	{
		// Duplicates are allowed, and updatePosition removes only one of them.
		processing.add(pos);
	}
	
	/**
	 * We have updated this collateralElement and need to update the listview
	 * @param pos position of the Collateral element that is being processed
	 * @param uploaded whether collateral was successfully uploaded or not
	 */
	public void updatePosition(int pos,boolean uploaded)
	{
		if (processing.contains(pos))
			processing.remove(new Integer(pos));
		// Nothing here redraws the list; the caller must call notifyDataSetChanged to show the
		// change.
		getItem(pos).setUploaded(uploaded);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
        if (convertView == null) 
        	convertView =View.inflate(getContext(), R.layout.ftp_result_item, null);
        ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.progressBar);
        ImageView iv = (ImageView)convertView.findViewById(R.id.imageView);
        TextView woId = (TextView)convertView.findViewById(R.id.workOrderId);
        TextView fileName = (TextView)convertView.findViewById(R.id.fileName);
		// Both the icon and the visibilities are set on every call, because recycled rows keep
		// their previous state.
		if(getItem(position).isUploaded())
		{
			iv.setImageResource(TechAnywhereDroid.getOkDrawable(theme));
		}
		else
		{
			iv.setImageResource(TechAnywhereDroid.getXDrawable(theme));
		}
		if (processing.contains(position))
		{
			iv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}
		else
		{
			iv.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
    	woId.setText(getItem(position).getWorkOrderId());
    	fileName.setText(getItem(position).getCollateralDescription());
		return convertView;
	}
}
