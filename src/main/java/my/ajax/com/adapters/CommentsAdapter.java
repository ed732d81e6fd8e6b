/*
 * Binds one post's comments list to comment_item rows for an UltimateRecyclerView. The list is the
 * caller's own object and is not copied, so inserts made here and changes made by the caller both
 * act on the same data. Each row's like and react buttons, and any web link in its text, go to the
 * three listeners given to the constructor; the adapter itself sends no request. Binding also
 * marks a comment liked in the model when Storage has it recorded.
 */
package my.ajax.com.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import my.ajax.com.R;
import my.ajax.com.interfaces.TextLinkClickListener;
import my.ajax.com.models.Comment;
import my.ajax.com.utils.CustomLinkMovementMethod;
import my.ajax.com.utils.Storage;

/**
 * The comments of one post, each indented by its reply level. Listener calls carry the comment's
 * index in the list. A comment liked before, on this device, shows as liked.
 */
public class CommentsAdapter extends UltimateViewAdapter<CommentsAdapter.CommentHolder> {

    public interface OnLikeClickedListener {
        void onLikeClicked(int position);
    }

    public interface OnReactButtonClickListener {
        void onReactButtonClicked(int position);
    }

    private final Context mContext;
    private final ArrayList<Comment> mComments;
    private final OnLikeClickedListener mOnLikeClickedListener;
    private final OnReactButtonClickListener mOnReactButtonClickListener;
    private final TextLinkClickListener mTextLinkClickListener;
    /**
     * Parses the backend's date text; mDateFormat then writes it as hour, minute, day and month,
     * leaving out the year and seconds.
     */
    private final SimpleDateFormat mInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm | dd-MM", Locale.getDefault());

    public CommentsAdapter(Context context, ArrayList<Comment> comments, OnLikeClickedListener onLikeClickedListener,
                           OnReactButtonClickListener onReactButtonClickListener, TextLinkClickListener textLinkClickListener) {
        mContext = context;
        mComments = comments;
        mOnLikeClickedListener = onLikeClickedListener;
        mOnReactButtonClickListener = onReactButtonClickListener;
        mTextLinkClickListener = textLinkClickListener;
    }

    @Override
    public CommentHolder getViewHolder(View view) {
        return new CommentHolder(view);
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent) {
        return new CommentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public int getAdapterItemCount() {
        return mComments.size();
    }

    @Override
    public void onBindViewHolder(final CommentHolder holder, int position) {
        Comment comment = mComments.get(position);
        // The indent is 16 dp per reply level, rounded to pixels once and then multiplied: at
        // density 2.0 a level-2 comment gets 32 × 2 = 64 px and a top-level comment gets 0.
        int indent = Math.round(16 * mContext.getResources().getDisplayMetrics().density) * comment.getLevel();
        holder.itemView.setPadding(holder.itemView.getPaddingRight() + indent, holder.itemView.getPaddingTop(), holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());

        holder.author.setText(comment.getAuthor());
        // If the input pattern can't parse the date, the raw text is shown instead.
        try {
            holder.date.setText(mDateFormat.format(mInputFormat.parse(comment.getDateCreated())));
        } catch (ParseException e) {
            holder.date.setText(comment.getDateCreated());
        }
        holder.content.setText(comment.getContent());
        // Linkify turns web addresses into URLSpans. The custom movement method hands them to
        // mTextLinkClickListener along with the content view instead of opening them.
        Linkify.addLinks(holder.content, Linkify.WEB_URLS);
        holder.content.setMovementMethod(new CustomLinkMovementMethod(new CustomLinkMovementMethod.OnLinkClickListener() {
            @Override
            public void onLinkClick(String title, String url) {
                mTextLinkClickListener.onTextLinkClick(holder.content, url);
            }
        }));
        holder.likeCount.setText(String.valueOf(comment.getLikes()));

        // The OR makes liked sticky: a comment already marked liked in memory stays liked. A
        // comment recorded in Storage is marked liked in the model as well as in the row.
        comment.setLiked(comment.isLiked() || Storage.isCommentLiked(mContext, comment.getCommentId()));
        if (comment.isLiked()) {
            holder.likeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_like_pressed));
        } else {
            holder.likeButton.setImageResource(R.drawable.like_button_resource);
        }
        // Both click handlers read getAdapterPosition at click time rather than the bound
        // position. The index passed on therefore reflects comments inserted above the row since
        // it was bound.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnLikeClickedListener.onLikeClicked(holder.getAdapterPosition());
            }
        });
        holder.reactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnReactButtonClickListener.onReactButtonClicked(holder.getAdapterPosition());
            }
        });
    }

    public void insert(Comment comment) {
        // Appends at the end of the shared list through the base adapter's insert helper.
        insert(mComments, comment, mComments.size());
    }

    public void insert(Comment comment, int position) {
        insert(mComments, comment, position);
    }

    /** Comments have no sticky headers. */
    @Override
    public long generateHeaderId(int position) {
        return -1;
    }

    /**
     * No header view is created, matching the -1 header id above.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * Holds the six views of one comment_item row. They are looked up once per holder, so binding
     * only sets their content.
     */
    public class CommentHolder extends UltimateRecyclerviewViewHolder {
        TextView author;
        TextView date;
        TextView content;
        TextView likeCount;
        ImageButton likeButton;
        Button reactButton;

        public CommentHolder(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.comment_author);
            date = (TextView) itemView.findViewById(R.id.comment_date);
            content = (TextView) itemView.findViewById(R.id.comment_content);
            likeCount = (TextView) itemView.findViewById(R.id.comment_like_count);
            likeButton = (ImageButton) itemView.findViewById(R.id.btn_comment_like);
            reactButton = (Button) itemView.findViewById(R.id.btn_comment_react);
        }
    }
}
