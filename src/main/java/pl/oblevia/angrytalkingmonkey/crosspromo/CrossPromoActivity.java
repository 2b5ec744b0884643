/*
 * Shows the stored cross-promotion wall as a full-screen list and opens an item's link when it is
 * tapped. On creation it sets up the shared logic with this activity as context and loads the
 * saved set from its file. If nothing loads, it saves the built-in set instead, and it starts a
 * download when the data is older than a day. Every later reload calls back into refreshData,
 * which rebuilds the list from the set's wall.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.util.List;

import pl.oblevia.angrytalkingmonkey.R;

public class CrossPromoActivity extends ListActivity implements CrossPromoRefreshable, AdapterView.OnItemClickListener {

    private List<CrossPromoItem> rowItems;
    private CrossPromoLogic crossPromoLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title must be requested before setContentView, so these window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cross_promo);
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new ButtonCloseOnClickListener());
        // INITIALIZATION
        String appId = CrossPromoConsts.appId;
        crossPromoLogic = CrossPromoLogic.getInstance();
        crossPromoLogic.initialize(appId, this);
        // INITIALIZATION END
        crossPromoLogic.refreshSet();
        // A null set means the file was missing or unreadable. Saving the built-in set writes it
        // and reads it back, and if the write fails the set is still kept in memory.
        if(crossPromoLogic.getCrossPromoSet() == null) {
            crossPromoLogic.saveCrossPromoSet(CrossPromoSet.initial(appId));
        }
        if(crossPromoLogic.ifDownloadNewData()) {
            crossPromoLogic.downloadData();
        }
        getListView().setOnItemClickListener(this);
        refreshData();
    }

    private ImageButton btnClose;

    // ButtonCloseOnClickListener - START
    private class ButtonCloseOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CrossPromoActivity.this.finish();
        }
    }
    // ButtonCloseOnClickListener - END

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items whose link is null or empty do nothing when tapped.
        if (rowItems.get(position).url != null && rowItems.get(position).url.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rowItems.get(position).url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void refreshData() {
        rowItems = crossPromoLogic.getCrossPromoSet().wall;
        CrossPromoListViewAdapter adapter = new CrossPromoListViewAdapter(this, R.layout.custom_list_item, rowItems);
        setListAdapter(adapter);
    }
}
