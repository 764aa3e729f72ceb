/*
 * Shows three collections at a time, each with seven items, for the entry chosen in a spinner.
 * Counts and levels are read from the shared collectionsInfo singleton. Choosing an entry maps its
 * position to three collection ids, rebinds the three collect buttons, clears the three rows and
 * redraws them. A collect button sends a collectionsCollect request; on success the callback takes
 * the smallest of the seven counts off every item, adds it to that collection's level and redraws.
 * Tapping an item opens a context menu that either requests adding it to the wish list or opens a
 * friend picker, whose result lowers that item's count by one.
 */
package ru.elrodor.prison2.collections;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.FriendListOneChoice;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.parsing;

public class CollectionFragment extends Fragment {
    /**
     * Both callbacks are built in onAttach, so they exist before any view or click handler that
     * passes them to AppAsync.
     */
    private Callback collectionsCollectCallback;
    private Callback collectionsAddToWishlist;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private Spinner spinner;
    private LinearLayout collLL1, collLL2, collLL3;
    private MagicTextView collSpinnerMagicText;
    /**
     * collectViews, collectLayouts and collectButtons are parallel lists in slot order 1, 2, 3.
     * Index i of each belongs to the same on-screen collection.
     */
    private ArrayList<ImageView> collectViews;
    private ArrayList<LinearLayout> collectLayouts;
    private ArrayList<ImageButton> collectButtons;
    private ArrayList<String> allCities;
    /**
     * Spinner position of the page last drawn. Server callbacks and onActivityResult use it to
     * redraw that same page.
     */
    private int position = 0;
    /**
     * Written by a collect button just before its request is sent. If several presses are pending,
     * the callback applies the latest cid.
     */
    private int cidCollect = 0; // для слияния шмоток. кидаю сюда номер объедков, чтобы можно было ёбнуть обратно

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout parameters from the XML are not applied
        // here.
        View v = inflater.inflate(R.layout.collections_colection, null);
        collSpinnerMagicText = ((MagicTextView) v.findViewById(R.id.collSpinnerMagicText));
        collLL1 = (LinearLayout) v.findViewById(R.id.collLL1);
        collLL2 = (LinearLayout) v.findViewById(R.id.collLL2);
        collLL3 = (LinearLayout) v.findViewById(R.id.collLL3);
        final ImageView collectionComplete1 = (ImageView) v.findViewById(R.id.collectionComplete1),
                collectionComplete2 = (ImageView) v.findViewById(R.id.collectionComplete2),
                collectionComplete3 = (ImageView) v.findViewById(R.id.collectionComplete3);
        final ImageButton btnCollect1 = (ImageButton) v.findViewById(R.id.collBtnCollect1), btnCollect2 = (ImageButton) v
                .findViewById(R.id.collBtnCollect2), btnCollect3 = (ImageButton) v
                .findViewById(R.id.collBtnCollect3);

        btnBack = (ImageButton) v.findViewById(R.id.btnBack);
        btnForward = (ImageButton) v.findViewById(R.id.btnForward);
        this.collectViews = new ArrayList<>(Arrays.asList(new ImageView[] { collectionComplete1, collectionComplete2, collectionComplete3 }));
        this.collectLayouts = new ArrayList<>(Arrays.asList(new LinearLayout[] { collLL1, collLL2, collLL3 }));
        this.collectButtons = new ArrayList<>(Arrays.asList(new ImageButton[] { btnCollect1, btnCollect2, btnCollect3 }));
        // Every collect button gets the same rendered caption bitmap. Enabling and its cid are set
        // later on each spinner selection.
        for (ImageButton b : this.collectButtons) {
            b.setImageBitmap(Utils.buttonText("Впарить", this.getActivity()));
        }

        allCities = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.allCities)));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_layout, allCities);
        dataAdapter.setDropDownViewResource(R.layout.collections_item_drop);
        spinner = (Spinner) v.findViewById(R.id.collSpinner);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                // Middle positions enable both arrows, the first disables back, and any other (the
                // last) disables forward. With a one-entry spinner, position 0 takes the second
                // branch and forward stays enabled, but its bounds check then does nothing.
                if (position != spinner.getCount() - 1 && position != 0) {
                    Utils.ActiveButton(btnForward, true);
                    Utils.ActiveButton(btnBack, true);
                }

                else if (position == 0) {
                    Utils.ActiveButton(btnBack, false);
                    Utils.ActiveButton(btnForward, true);
                }

                else {
                    Utils.ActiveButton(btnForward, false);
                    Utils.ActiveButton(btnBack, true);
                }

                // Buttons are rebound to the new page's collection ids even when no collection
                // data is loaded yet.
                for (int i = 0; i < 3; i++) {
                    addButtonListener(collectButtons.get(i), PositionToCollection(position).get(i));
                }
                CollectionFragment.this.position = position;
                collSpinnerMagicText.setText(allCities.get(position));
                // addAllCollections only appends views, so the old rows must be cleared first or
                // the pages would pile up.
                removeViews();
                // With no collection data the rows stay empty, and the buttons keep whatever
                // enabled state they had.
                if (!collectionsInfo.getInstance().getCollections().isEmpty())
                    addAllCollections(PositionToCollection(position));

            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrows only move the spinner selection. The selection listener then does the
                // rebinding and redrawing.
                if (spinner.getSelectedItemPosition() > 0) {
                    spinner.setSelection(spinner.getSelectedItemPosition() - 1);
                }

            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (spinner.getSelectedItemPosition() < allCities.size() - 1) {
                    spinner.setSelection(spinner.getSelectedItemPosition() + 1);
                }
            }
        });

        return v;
    }

    /**
     * Takes the three 1-based collection ids from PositionToCollection. Collection id c is read
     * from getCollections() at index c-1, while getLevels() is keyed by c itself. For example, id
     * 28 reads list index 27 and level key 28. Each collection list must hold at least seven
     * counts.
     */
    public void addAllCollections(ArrayList<Integer> cid) {
        // One buffer is shared by all 21 elements. addCollectionElement appends to it, so it is
        // emptied before each call.
        StringBuffer stringBuffer = new StringBuffer();
        if (!collectionsInfo.getInstance().getCollections().isEmpty()) {
            // заполняем все колекции
            for (int i = 0; i < 3; i++) {
                boolean hasZeroCount = false;
                // The button is enabled first and disabled afterwards if any of its seven counts
                // is exactly zero. Negative counts do not disable it.
                Utils.ActiveButton(collectButtons.get(i), true);
                // заполняем одну коллекцию
                for (int j = 0; j < 7; j++) {
                    int count = collectionsInfo.getInstance().getCollections().get(cid.get(i) - 1).get(j);
                    if (count == 0) hasZeroCount = true;
                    stringBuffer.setLength(0);

                    addCollectionElement(cid.get(i), j + 1, count, collectLayouts.get(i), stringBuffer);
                }
                if (hasZeroCount) Utils.ActiveButton(collectButtons.get(i), false);

                // The completion marker shows once the collection's level is above zero, meaning
                // it has been collected at least once.
                if (collectionsInfo.getInstance().getLevels().get(cid.get(i)) > 0) {
                    collectViews.get(i).setVisibility(View.VISIBLE);
                }
                else {
                    collectViews.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Builds one item cell and appends it to the row. The drawable name is "col_", the cid padded
     * to two digits, "_", then the item number; cid 5 item 3 gives "col_05_3" and cid 28 item 7
     * gives "col_28_7". The caller must pass an empty buffer.
     */
    public void addCollectionElement(int cid, int item, int count, LinearLayout layout, StringBuffer sb) {
        RelativeLayout collectionLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.collections_element,
                null);
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 with MATCH_PARENT width lets the seven cells in a row share its width.
        Params.weight = 1F;
        Params.gravity = Gravity.CENTER_VERTICAL;
        ImageViewWithContextMenuInfo imageview = (ImageViewWithContextMenuInfo)collectionLayout.findViewById(R.id.lbl);
        sb.append("col_");
        sb.append(String.format("%02d", cid));
        sb.append("_");
        sb.append(item);
        imageview.setImageResource(Utils.getResId(sb.toString(), getActivity(), "drawable"));
        // Items not owned (count zero or less) are drawn at 0.6 alpha and in greyscale. The
        // zero-length animation with fillAfter keeps that alpha in place after it ends.
        if (count <= 0) {
            AlphaAnimation animation = new AlphaAnimation(0.6F, 0.6F);
            animation.setDuration(0);
            animation.setFillAfter(true);
            imageview.startAnimation(animation);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageview.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        // cid, item number and count are stored on the view, so the context menu handler can read
        // them back from the menu info.
        imageview.setCollectionId(cid, item, count);
        imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Registering just around openContextMenu makes a tap open the menu, and the view
                // is left unregistered afterwards.
                CollectionFragment.this.registerForContextMenu(v);
                CollectionFragment.this.getActivity().openContextMenu(v);
                CollectionFragment.this.unregisterForContextMenu(v);
            }
        });

        ((TextView) collectionLayout.findViewById(R.id.count)).setText("x" + count);
        // Cells are appended, so this relies on the caller having cleared the row first.
        layout.addView(collectionLayout, Params);
    }

    /**
     * Maps a spinner position to a group number and returns that group's three consecutive
     * collection ids, group*3-2 to group*3. For example, position 1 gives group 10, so the ids are
     * 28, 29 and 30. The table follows the order of R.array.allCities, so reordering that array
     * means reordering these cases. A position outside 0..32 leaves group at 0 and yields -2, -1,
     * 0.
     */
    public ArrayList<Integer> PositionToCollection(int position) {
        ArrayList<Integer> array = new ArrayList<Integer> (3);
        int group = 0;
        switch (position) {
            case (0):
                group = 1;
                break;
            case (1):
                group = 10;
                break;
            case (2):
                group = 20;
                break;
            case (3):
                group = 2;
                break;
            case (4):
                group = 3;
                break;
            case (5):
                group = 21;
                break;
            case (6):
                group = 4;
                break;
            case (7):
                group = 5;
                break;
            case (8):
                group = 25;
                break;
            case (9):
                group = 6;
                break;
            case (10):
                group = 29;
                break;
            case (11):
                group = 7;
                break;
            case (12):
                group = 27;
                break;
            case (13):
                group = 8;
                break;
            case (14):
                group = 32;
                break;
            case (15):
                group = 33;
                break;
            case (16):
                group = 9;
                break;
            case (17):
                group = 11;
                break;
            case (18):
                group = 12;
                break;
            case (19):
                group = 13;
                break;
            case (20):
                group = 14;
                break;
            case (21):
                group = 15;
                break;
            case (22):
                group = 16;
                break;
            case (23):
                group = 17;
                break;
            case (24):
                group = 18;
                break;
            case (25):
                group = 19;
                break;
            case (26):
                group = 23;
                break;
            case (27):
                group = 22;
                break;
            case (28):
                group = 24;
                break;
            case (29):
                group = 26;
                break;
            case (30):
                group = 28;
                break;
            case (31):
                group = 30;
                break;
            case (32):
                group = 31;
                break;
        }
        for (int i = group * 3 - 2; i <= group * 3; i++) {
            array.add(i);
        }
        return array;
    }

    /**
     * Clears all three rows. Every redraw calls this before addAllCollections.
     */
    public void removeViews() {
        collLL1.removeAllViews();
        collLL2.removeAllViews();
        collLL3.removeAllViews();
    }

    /**
     * Replaces any earlier listener, so each spinner selection leaves the button bound only to the
     * current page's cid. The credentials are read from the host activity's intent extras at click
     * time.
     */
    public void addButtonListener(ImageButton b, final int cid) {
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before sending so the callback knows which collection's counts and level
                // to change.
                cidCollect = cid;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", CollectionFragment.this.getActivity().getIntent().getExtras().getString("ID")));
                nameValuePairs.add(new BasicNameValuePair("key", CollectionFragment.this.getActivity().getIntent().getExtras().getString("PASS")));
                nameValuePairs.add(new BasicNameValuePair("method", "collectionsCollect"));
                nameValuePairs.add(new BasicNameValuePair("cid", String.valueOf(cid)));
                new AppAsync(CollectionFragment.this.getActivity(), nameValuePairs, CollectionFragment.this.collectionsCollectCallback)
                        .execute(Utils.randomize());
            }
        });
    }

    /**
     * Item ids 0 and 1 are the cases handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 0, 0, "Добавить в маляву");
        menu.add(0, 1, 1, "Отправить корешу");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info must be ImageViewWithContextMenuInfo's own type; only those item views
        // open this menu.
        ImageViewWithContextMenuInfo.ImageViewContextMenuInfo imgMenu = (ImageViewWithContextMenuInfo.ImageViewContextMenuInfo) item.getMenuInfo();
        ImageViewWithContextMenuInfo img = (ImageViewWithContextMenuInfo) imgMenu.targetView;
        switch (item.getItemId()) {
            case 0:
                // The ten-item limit is checked against the local wish list before anything is
                // sent.
                if (collectionsInfo.getInstance().getWishList().size() == 10)
                    Utils.showToast(getActivity(), "Максимальное количество предметов", -1);
                else {
                    boolean wishCheck = false;
                    // An item is a duplicate when both its collection id (first) and item number
                    // (second) match an entry already in the list.
                    for (int i = 0; i < collectionsInfo.getInstance().getWishList().size(); i++) {
                        if (collectionsInfo.getInstance().getWishList().get(i).first == img.cid && collectionsInfo.getInstance().getWishList().get(i).second == img.id) {
                            wishCheck = true;
                            break;
                        }
                    }
                    if (wishCheck) {
                        Utils.showToast(getActivity(), "Эта нычка уже в маляве", -1);
                        // break leaves the switch, so no request is sent for a duplicate.
                        break;
                    }
                    // The wish list itself is not changed here. The entry is added only when
                    // collectionsAddToWishlist gets a reply that contains data.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("user", getActivity().getIntent().getExtras()
                            .getString("ID")));
                    nameValuePairs.add(new BasicNameValuePair("key", getActivity().getIntent().getExtras()
                            .getString("PASS")));
                    nameValuePairs.add(new BasicNameValuePair("method", "collectionsAddToWishlist"));
                    nameValuePairs.add(new BasicNameValuePair("cid",String.valueOf(img.cid)));
                    nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(img.id)));
                    new AppAsync(getActivity(), nameValuePairs, collectionsAddToWishlist).execute(Utils.randomize());
                    break;
                }
                break;
            case 1:
                // Items with no copies cannot be sent. Otherwise the friend picker opens with
                // request code 1, which onActivityResult handles.
                if (img.count < 1) {
                    Utils.showToast(getActivity(), "Этой нычки нет", -1);
                } else {
                    Intent intent = new Intent(getActivity(), FriendListOneChoice.class);
                    intent.putExtra("PASS", getActivity().getIntent().getExtras().getString("PASS"));
                    intent.putExtra("ID", getActivity().getIntent().getExtras().getString("ID"));
                    intent.putExtra("cid", img.cid);
                    intent.putExtra("id", img.id);
                    intent.putExtra("count", img.count);
                    intent.putExtra("list", "sendgift");
                    startActivityForResult(intent, 1);
                }
                break;
        }
        // The result of the superclass handler is returned in every case, including the two
        // handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both callbacks are created here, before super.onAttach. activity1 is the attaching
        // activity, which the wish-list callback uses for its toasts.
        final Activity activity1 = activity;
        collectionsCollectCallback = new EmptyCallback(activity) {
            @Override
            public void onPostExecute(String result) {
                // A reply counts as a success only when it contains a result element whose value
                // is "0". A reply without "result" goes to onError.
                if (result.contains("result")) {
                    if (parsing.xmlParse(result, "result").equals("0")) {
                        Utils.showToast(CollectionFragment.this.getActivity(), "Уважуха", -1);
                        // The smallest of the seven counts is the number of full sets collected.
                        // Counts 3,2,5,2,4,2,6 give minimum 2, leave 1,0,3,0,2,0,4, and raise the
                        // level by 2.
                        int minimum = Collections.min(collectionsInfo.getInstance().getCollections().get(cidCollect - 1));
                        for (int i = 0; i < 7; i++) {
                            if (!collectionsInfo.getInstance().getCollections().isEmpty())
                                collectionsInfo.getInstance().getCollections().get(cidCollect - 1).set(i, collectionsInfo.getInstance().getCollections().get(cidCollect - 1).get(i) - minimum);
                        }
                        // The level is raised only when level data was loaded.
                        if (collectionsInfo.getInstance().getLevels().size() != 0) {
                            int level = collectionsInfo.getInstance().getLevels().get(cidCollect);
                            collectionsInfo.getInstance().getLevels().put(cidCollect, level + minimum);
                        }
                        // Redraws the page the user is on, which updates the counts, button states
                        // and completion marker.
                        removeViews();
                        addAllCollections(PositionToCollection(position));
                    }
                    else {
                        Utils.showToast(CollectionFragment.this.getActivity(), "Оп, косяк", -1);
                    }
                } else {
                    onError();
                }
            }
        };
        collectionsAddToWishlist = new EmptyCallback(activity1) {
            @Override
            public void onPostExecute(String result) {
                // Only a reply containing data, cid and id adds an entry. The ids are taken from
                // the reply, not from the tapped view.
                if (result.contains("data")) {
                    if (result.contains("cid") && result.contains("id")) {
                        int cid = Utils.safeIntParse(parsing.xmlParse(result, "cid"));
                        int id = Utils.safeIntParse(parsing.xmlParse(result, "id"));
                        collectionsInfo.getInstance().getWishList().add(new Pair<Integer, Integer>(cid, id));
                        Utils.showToast(activity1, "Добавлено", -1);
                        ((CollectionActivity) CollectionFragment.this.getActivity()).wF.refresh();
                    }
                    else {
                        Utils.showToast(activity1, "Оп, косяк", -1);
                    }
                } else {
                    onError();
                }
            }
        };
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from the friend picker with RESULT_OK changes anything. Other
        // results, or a null intent, are ignored.
        if (data != null) {
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    // cid and id are both 1-based, so cid 28 and id 3 lower the count at list 27,
                    // position 2 by one to reflect the gift sent.
                    collectionsInfo.getInstance().getCollections().get(data.getIntExtra("cid", 75) - 1).set(data.getIntExtra("id", 0) - 1, collectionsInfo.getInstance().getCollections().get(data.getIntExtra("cid", 75) - 1).get(data.getIntExtra("id", 0) - 1) - 1);
                    // Redraws the current page so the lowered count, greying and button state show
                    // at once.
                    removeViews();
                    addAllCollections(PositionToCollection(position));
                }
            }
        }
    }
}
