/*
 * Shows the wish list as two rows of five image slots, taken from the shared collectionsInfo
 * singleton, and lets the user ask the server to remove an entry or to request help from friends.
 * onAttach builds the two server callbacks, so they exist before any click can fire a request.
 * onCreateView and refresh both clear the rows and rebuild them through addAllWishList, which
 * calls addCollectionElement once per slot. A confirmed delete in CreateDialog sends a request;
 * its callback then removes the matching pair from the shared wish list and redraws.
 */
package ru.elrodor.prison2.collections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;

public class WishListFragment extends Fragment implements View.OnClickListener {

	private ImageButton btnRequestFriendsHelp;
	/**
	 * Reply handler for the friends-help request; it only shows a toast.
	 */
	Callback getFriendCallback;
	private LinearLayout wishLL1,wishLL2;
	/**
	 * Reply handler for a delete request; it edits the shared wish list and then calls refresh.
	 */
	Callback collectionsDeleteFromWishlistCallback;

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 	View v = inflater.inflate(R.layout.collections_wishlist, null);
    	 	
    	 	btnRequestFriendsHelp = (ImageButton) v.findViewById(R.id.collectionsRequestFriendsHelp);
    	 	btnRequestFriendsHelp.setOnClickListener(this);
    	 	btnRequestFriendsHelp.setImageBitmap(Utils.buttonText("Напрячь корешей", getActivity()));
    	 	wishLL1 = (LinearLayout) v.findViewById(R.id.collWishLL1);
    	 	wishLL2 = (LinearLayout) v.findViewById(R.id.collWishLL2);
    	 
    	 	// Empties the rows so the ten slots are not added next to views already in the layout.
    	 	wishLL1.removeAllViews();
    	 	wishLL2.removeAllViews();
    	 	
    	 	addAllWishList();
    	 	
    	 return v;
    }

    @Override
    public void onAttach(Activity activity) {
    	getFriendCallback = new EmptyCallback(getActivity()) {
        	@Override
        	public void onPostExecute(String result) {
        		Utils.showToast(getActivity(), "Отлично", -1);
        	}
        	
        };
        
        // The reply must contain "data", and then "cid" and "id", before any change is made;
        // otherwise a toast or onError runs.
        collectionsDeleteFromWishlistCallback = new EmptyCallback(activity) {
			@Override
			public void onPostExecute(String result) {
				
				// data выполнилось
				if (result.indexOf("data") != -1) {	
					// Успешное удаление
					if (result.indexOf("cid") != -1 && result.indexOf("id") != -1) {
						final int dialogCid = Utils.safeIntParse(parsing.xmlParse(result, "cid"));
						final int dialogItem = Utils.safeIntParse(parsing.xmlParse(result, "id"));
						
						// Removes only the first pair equal to the returned cid and item, then
						// stops.
						for (int i = 0; i < collectionsInfo.getInstance().getWishList().size(); i++) {
							if (collectionsInfo.getInstance().getWishList().get(i).first == dialogCid &&
								collectionsInfo.getInstance().getWishList().get(i).second == dialogItem)
							{
								collectionsInfo.getInstance().getWishList().remove(i);
								break;
							}
						}
						refresh();
					} else {
						Utils.showToast(getActivity(), "Оп, косяк", -1);
					}

				} else {
					onError();
				}
			}
        };
        
    	super.onAttach(activity);
    }
 
    public void addAllWishList() {	  
        int cid, item, count;  
        // Always builds exactly ten slots, five per row, so the rows keep the same shape however
        // long the list is; entries past the tenth are not shown.
        for(int i = 0; i < 10; i++){
        	// Slots with no wish entry keep -1 for all three values, which addCollectionElement
        	// reads as an empty placeholder.
        	cid = -1;
        	item = -1;
        	count = -1;
        	
        	if (i < collectionsInfo.getInstance().getWishList().size()) {
        		cid = collectionsInfo.getInstance().getWishList().get(i).first;
        		item = collectionsInfo.getInstance().getWishList().get(i).second;
	        	// The cid and item are 1-based, so wish pair (3, 2) reads
	        	// collections.get(2).get(1) for its owned count.
	        	count = collectionsInfo.getInstance().getCollections().get(cid - 1).get(item - 1);
        	}
	        if (i < 5) {
	        	addCollectionElement(cid, item, count, wishLL1);
	        } else {
	        	addCollectionElement(cid, item, count, wishLL2);
	        }
        }
    }
     
    @SuppressLint("InlinedApi") 
    public void addCollectionElement(final int cid, final int item, int count, LinearLayout LL){ 
  	  
        final RelativeLayout collectionLayout = (RelativeLayout) RelativeLayout.inflate(getActivity(), R.layout.collections_element,null);  
        LinearLayout.LayoutParams Params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);  
        Params.weight=1;  
        Params.gravity = Gravity.CENTER_VERTICAL;
        
        // An empty slot is still added but made invisible, so it keeps its weighted share of the
        // row and the other slots stay aligned.
        if (cid == -1 && item == -1 && count == -1) {
        	collectionLayout.setVisibility(View.INVISIBLE);
        } else {
	        // The drawable name is built from a two-digit cid and the item, so cid 3, item 2 gives
	        // "col_03_2".
	        int res = Utils.getResId("col_" + String.format("%02d", cid) + "_" + item, getActivity(), "drawable");
	        ImageView imageview = (ImageView)collectionLayout.findViewById(R.id.lbl);  
	        imageview.setImageResource(res);
	        imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CreateDialog(cid, item);
				}
			});
	        
	        // Items with a zero or negative count are drawn faded and fully desaturated to grey.
	        if (count <= 0) {
	        	imageview.setAlpha(120);
	            ColorMatrix ma = new ColorMatrix();
	            ma.setSaturation(0);
	            imageview.setColorFilter(new ColorMatrixColorFilter(ma));
	        }
	        
	        ((TextView)collectionLayout.findViewById(R.id.count)).setText("x"+count); 
	        
        }
        LL.addView(collectionLayout,Params);  
  }
    
  /**
   * Builds and shows a confirmation dialog for removing one wish entry, and returns the dialog
   * already showing.
   */
  public Dialog CreateDialog(final int dialogCid, final int dialogItem){
	  AlertDialog dialog =  new AlertDialog.Builder(getActivity()) 
		.setIcon(Utils.getResId("col_" + String.format("%02d", dialogCid) + "_" + dialogItem, getActivity(), "drawable")) 
		.setTitle("Удалить нычку из малявы?") 
		.setPositiveButton("Да", 
		new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.dismiss();
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The user and key values come from the "ID" and "PASS" extras of the intent that
				// started the hosting activity.
				nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras().getString("ID")));
    		    nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras().getString("PASS")));
    		    nameValuePairs.add(new BasicNameValuePair("method", "collectionsDeleteFromWishlist"));
    		    nameValuePairs.add(new BasicNameValuePair("cid", String.valueOf(dialogCid))); 
    		    nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(dialogItem))); 
    		    // The wish list changes only when the server reply reaches
    		    // collectionsDeleteFromWishlistCallback, not when this request is sent.
    		    new AppAsync(getActivity(), nameValuePairs, collectionsDeleteFromWishlistCallback).execute(Utils.randomize());
			} 
		}) 
		.setNegativeButton("Нет", 
		new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.dismiss(); 
			} 
		}) 
		.create();
	    dialog.show();
	    return dialog;
  }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collectionsRequestFriendsHelp:
				StringBuffer friendsUids = new StringBuffer();
				// Sends at most the first 200 friend uids as one comma-separated string that ends
				// with a trailing comma.
				if (Utils.friends != null && !Utils.friends.isEmpty()) {
			    	for (int i = 0; (i < Utils.friends.size()) && (i < 200); i++)
			    	{
			    		friendsUids.append(Utils.friends.get(i).getUid());
			    		friendsUids.append(",");
			    	}
		    	} else {
		    		// With no friend list, ten random numbers below 10000000 are sent in its
		    		// place.
		    		for (int i = 0; i < 10; i++)
			    	{
			    		friendsUids.append(String.valueOf(new Random().nextInt(10000000)));
			    		friendsUids.append(",");
			    	}
		    	}
			    
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras().getString("ID")));
	    	    nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras().getString("PASS")));
	        	
	    	    nameValuePairs.add(new BasicNameValuePair("method", "collectionsRequestFriendsHelp"));
	    	    nameValuePairs.add(new BasicNameValuePair("user_name", "#droidprison"));
	    	    nameValuePairs.add(new BasicNameValuePair("friends_uids", friendsUids.toString()));
	    	    
	    	    new AppAsync(getActivity(), nameValuePairs, getFriendCallback).execute(Utils.randomize());
				break;
		}
	}
	
	/**
	 * Rebuilds both rows from the current wish list; this needs onCreateView to have run first,
	 * since the row fields are set there.
	 */
	public void refresh() {
		wishLL1.removeAllViews();
 	 	wishLL2.removeAllViews();
 	 	addAllWishList();
	}
}
