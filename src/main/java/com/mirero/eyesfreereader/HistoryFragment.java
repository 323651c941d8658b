/*
 * Shows either the reading history or the bookmarked articles as a vertical list, chosen by the
 * DataType passed in through getInstance's argument bundle. onCreate reads that type and registers
 * with the event bus. onCreateView builds the list and a StateView that shows progress while
 * mHistory is empty. onStart and every later change call updateList, which replaces mHistory from
 * History and switches between the list and the empty state. The adapter and each row holder read
 * the shared mHistory and mDataType, and the row menus remove entries and then refresh through the
 * same updateList path.
 */
package com.mirero.eyesfreereader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirero.eyesfreereader.Events.BookmarksChangedEvent;
import com.mirero.eyesfreereader.History.DataType;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFragment extends Fragment {
    /**
     * Bundle key for the serialized DataType; getInstance writes it and onCreate reads it back, so
     * both must use this same key.
     */
    public static final String ARG_DATA_TYPE = "data_type";
    private RecyclerView mRecyclerView;
    private DataType mDataType;
    private StateView mStateView;
    /**
     * Starts as an empty list so getItemCount returns 0 before the first updateList; updateList
     * swaps in the list returned by History rather than filling this one.
     */
    private ArrayList<HistoryItem> mHistory=new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With setRetainInstance(true) the instance survives configuration changes, so this
        // register and the unregister in onDestroy run once per retained instance, not once per
        // view.
        EventBus.getDefault().register(this);
        // getArguments() must be non-null here, so the fragment has to be built through
        // getInstance or otherwise given an ARG_DATA_TYPE argument.
        mDataType=(DataType) getArguments().getSerializable(ARG_DATA_TYPE);
        setRetainInstance(true);
        // Only the history list gets the options menu with the clear action; the bookmarks list
        // shows none.
        if (mDataType.equals(DataType.HISTORY)) setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_history,container,false);
        mStateView=(StateView) v.findViewById(R.id.status_state_view);
        // mHistory is empty on first creation, so the spinner shows until onStart's updateList; a
        // retained instance that recreates its view with items already loaded skips it.
        if(mHistory.isEmpty()) mStateView.showProgress();
        mRecyclerView=(RecyclerView) v.findViewById(R.id.history_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        // The divider takes its orientation from the layout manager set just above, so both stay
        // vertical.
        final DividerItemDecoration divider=new DividerItemDecoration(getContext(),((LinearLayoutManager)mRecyclerView.getLayoutManager()).getOrientation());
        mRecyclerView.addItemDecoration(divider);
        mRecyclerView.setAdapter(new HistoryAdapter());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up entries added or removed while another screen was in
        // front.
        updateList();
    }

    /**
     * Uses mStateView and mRecyclerView, so it needs onCreateView to have run; it fetches the list
     * for mDataType, shows the list or the empty message, and redraws all rows.
     */
    private void updateList() {
        mHistory = History.getInstance().getData(mDataType);
        if(mHistory.size()>0) {
            mStateView.hide();
        } else {
            showEmptyStateView();
        }
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showEmptyStateView() {
        mStateView.showState(mDataType.stateViewTitle(),mDataType.stateViewMessage());
    }

    /**
     * Delivered on the main thread so updateList can touch views; the history list ignores the
     * event and leaves it sticky, while the bookmarks list refreshes and then removes it.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onBookmarkChanged(BookmarksChangedEvent event) {
        if (mDataType==DataType.BOOKMARKED) {
            System.out.println("Got bookmark changed event");
            updateList();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * Puts the DataType into the arguments bundle, which the framework keeps across recreation,
     * instead of passing it to a constructor.
     */
    public static HistoryFragment getInstance(DataType type) {
        Bundle args=new Bundle();
        args.putSerializable(ARG_DATA_TYPE,type);
        HistoryFragment fragment=new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing empties the store first, and the reload then shows the empty-state message.
        if(item.getItemId()==R.id.clear_history) {
            History.getInstance().clearHistory();
            updateList();
        } else {
            Utils.openArticle(getActivity(),"Gradobrechennij.epub","Bla bla");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads mHistory at call time, so replacing the list in updateList is enough as long as
     * notifyDataSetChanged follows.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryVH> {
        @Override
        public HistoryVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryVH(getActivity().getLayoutInflater().inflate(R.layout.item_history,parent,false));
        }

        @Override
        public void onBindViewHolder(HistoryVH holder, int position) {
            holder.bindView(mHistory.get(position));
        }

        @Override
        public int getItemCount() {
            return mHistory.size();
        }
    }

    /**
     * The listeners are set once in the constructor and read mHistoryItem and mUrl, which bindView
     * updates each time a recycled row shows another item.
     */
    private class HistoryVH extends RecyclerView.ViewHolder {
        TextView mTitleView;
        TextView mUrlView;
        ImageButton mOverflow;
        HistoryItem mHistoryItem;
        View mView;
        String mUrl;
        String mTitle;
        public HistoryVH(View itemView) {
            super(itemView);
            mTitleView=(TextView) itemView.findViewById(R.id.title_text);
            mUrlView=(TextView) itemView.findViewById(R.id.url_text);
            mOverflow=(ImageButton) itemView.findViewById(R.id.item_overflow);
            mView=itemView;
            itemView.findViewById(R.id.item_text)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mDataType==DataType.BOOKMARKED) {
                                Utils.logEvent("bookmark_item_opened");
                            } else {
                                Utils.logEvent("history_item_opened");
                            }
                            // Opens whatever item the row is bound to at click time, not the one
                            // it held when the listener was created.
                            Utils.openArticle(getActivity(),mHistoryItem.getUrl(),mHistoryItem.getTitle());
                        }
                    });
                mOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is built on each tap, and its menu resource depends on the
                        // list type, so each list only offers its own actions.
                        PopupMenu overflowMenu=new PopupMenu(getContext(),view);
                        int menuId;
                        if(mDataType==DataType.BOOKMARKED) {
                            menuId=R.menu.item_bookmark_overflow;
                        } else {
                            menuId=R.menu.item_history_overflow;
                        }
                        overflowMenu.inflate(menuId);
                        overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.add_to_bookmarks_history:
                                        Utils.logEvent("add_to_bookmarks_via_list");
                                        // Adds the row's URL to the reading list and fetches it;
                                        // this list itself is not refreshed here.
                                        Utils.addToReadingListAndFetch(mHistoryItem.getUrl());
                                        return true;
                                    case R.id.delete_from_history:
                                        Utils.logEvent("delete_from_history");
                                        // Walks backwards over every index whose item has the same
                                        // URL, since equals compares URLs only, and reports each
                                        // as removed.
                                        for (int i=mHistory.size()-1; i>-1; i--) {
                                            if (mHistory.get(i).equals(mHistoryItem)) {
                                                mRecyclerView.getAdapter().notifyItemRemoved(i);
                                            }
                                        }
                                        // Removal in History is keyed by mUrl; updateList then
                                        // reloads and calls notifyDataSetChanged, which redraws
                                        // the whole list.
                                        History.getInstance().removeFromHistory(mUrl);
                                        updateList();
                                        return true;
                                    case R.id.menu_delete_from_bookmarks:
                                        Utils.logEvent("remove_from_bookmarks_via_list");
                                        // indexOf finds the first item with the same URL through
                                        // HistoryItem.equals.
                                        int position = mHistory.indexOf(mHistoryItem);
                                        mRecyclerView.getAdapter().notifyItemRemoved(position);
                                        // Asks OfflineArticleHandler to drop the saved copy for
                                        // this URL before the bookmark entry itself is removed.
                                        OfflineArticleHandler.getInstance(getContext())
                                                .removeSavedArticleIfNotCurrent(mUrl);
                                        History.getInstance().removeFromBookmarks(mHistoryItem.getUrl());
                                        updateList();
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        overflowMenu.show();
                    }
                });
        }

        /**
         * Stores the item for the click listeners and fills the title and URL views.
         */
        public void bindView(HistoryItem historyItem) {
            mHistoryItem=historyItem;
            mUrl=mHistoryItem.getUrl();
            mTitle=mHistoryItem.getTitle();
            // An empty or null title is replaced by a placeholder chosen by list type and drawn at
            // half opacity; a real title resets alpha to 1, which a recycled row needs because it
            // may still hold 0.5 from an earlier item.
            if(TextUtils.isEmpty(mTitle)) {
                if (mDataType==DataType.BOOKMARKED) {
                    mTitle=getString(R.string.tap_to_download);
                } else {
                    mTitle=getString(R.string.title_wasnt_loaded_yet);
                }
                mTitleView.setAlpha(0.5f);
            } else {
                mTitleView.setAlpha(1);
            }
            mTitleView.setText(mTitle);
            mUrlView.setText(mUrl);
        }
    }
}
