/*
 * Lists the books recorded in History and lets the user open or delete them. The list is read from
 * History in onCreate and again in every onStart. The state view shows progress while the first
 * list is empty, shows an empty-state message when onStart still finds no books, and is hidden
 * once books exist. Tapping a title starts ReaderActivityBook for that file name. The overflow
 * menu's delete removes the book from History and then from the adapter.
 */
package com.mirero.eyesfreereader;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BooksFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private StateView mStateView;
    private BooksAdapter mBooksAdapter;
    /**
     * Last list read from History; it is handed to the adapter in onStart and again after each
     * delete.
     */
    private List<BookItem> mBooks;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBooks = History.getInstance().getBooks();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_books, container, false);

        mStateView = (StateView) v.findViewById(R.id.books_fragment_state_view);

        // Progress shows only if History had no books at onCreate; onStart then replaces it with
        // the empty-state message or the list.
        if (mBooks.isEmpty()) {
            mStateView.showProgress();
        }

        mRecyclerView = (RecyclerView) v.findViewById(R.id.fragment_books_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(getContext(),
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).getOrientation());
        mRecyclerView.addItemDecoration(divider);

        mBooksAdapter = new BooksAdapter();
        mRecyclerView.setAdapter(mBooksAdapter);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        mBooks = History.getInstance().getBooks();
        // Reloading on each start brings in books added while the fragment was stopped.
        if (mBooks.size() == 0) {
            mStateView.showState(getString(R.string.no_books_yet), getString(R.string.import_books_from_downloads));
        } else {
            mBooksAdapter.replaceAll(mBooks);
            mStateView.hide();
        }
    }


    private class BooksAdapter extends RecyclerView.Adapter<BooksVH> {


        /**
         * The adapter keeps its own list, so changes to a list passed in don't appear until
         * replaceAll or removeItem runs.
         */
        private List<BookItem> mItems = new ArrayList<>();

        @Override
        public BooksVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BooksVH(getActivity().getLayoutInflater().inflate(R.layout.item_book, parent, false));
        }

        @Override
        public void onBindViewHolder(final BooksVH holder, final int position) {
            holder.bindView(mItems.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void replaceAll(List<BookItem> items) {
            // Clears and copies instead of keeping the caller's list, then redraws every row.
            mItems.clear();
            mItems.addAll(items);
            mBooksAdapter.notifyDataSetChanged();
        }

        /**
         * The list passed in must already lack the removed book. Its size is then one below the
         * old count, which matches notifyItemRemoved: only that row animates out and the rows
         * below shift up.
         */
        public void removeItem(final int position, final List<BookItem> bookItems) {
            mItems = new ArrayList<>(bookItems);
            notifyItemRemoved(position);
        }
    }

    private class BooksVH extends RecyclerView.ViewHolder {

        private TextView mTitleView;
        private ImageButton mOverflow;
        /**
         * File name and title are captured at bind time because the click listeners are set once
         * in the constructor while the holder is reused for other books.
         */
        private String mFileName;
        private String mTitle;
        private View mView;
        private BookItem mBookItem;

        public BooksVH(final View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.item_book_title_text);
            mOverflow = (ImageButton) itemView.findViewById(R.id.item_book_overflow);
            mView = itemView;

            mView.findViewById(R.id.item_book_title_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Utils.logEvent("book_opened");
                    final Intent intent = ReaderActivityBook.newIntent(getActivity(), mFileName, null);
                    startActivity(intent);
                }
            });
            mOverflow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu overflowMenu = new PopupMenu(getContext(), view);
                            overflowMenu.inflate(R.menu.item_book_overflow);

                            overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.item_book_overflow_delete:
                                            Utils.logEvent("delete_book");
                                            // History is updated first and mBooks is then handed
                                            // to the adapter. getAdapterPosition gives the row's
                                            // position at click time, not at bind time.
                                            History.getInstance().removeBook(mBookItem.getFileName());

                                            mBooksAdapter.removeItem(getAdapterPosition(), mBooks);
                                            // Returning true marks the delete as handled; any
                                            // other item returns false.
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            overflowMenu.show();
                        }
                    }

            );
        }

        public void bindView(final BookItem bookItem, int position) {
            mBookItem = bookItem;

            mFileName = mBookItem.getFileName();
            mTitle = mBookItem.getTitle();
            // An empty or null title falls back to the file name, so every row shows a label.
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = mFileName;
            }
            mTitleView.setText(mTitle);

        }
    }
}
