package my.ajax.com.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdView;
import com.marshalchen.ultimaterecyclerview.AdmobAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import my.ajax.com.R;
import my.ajax.com.models.Comment;
import my.ajax.com.models.Post;

public class NewsAdapter extends AdmobAdapter<AdView, Post, NewsAdapter.NewsItemHolder> {

    //Click type: open the post together with its comments
    public static final int TYPE_OPEN_WITH_COMMENT = 1;

    //Click type: open the post only
    public static final int TYPE_OPEN_WITH_POST = 0;

    //used to parse the DateCreated string
    private SimpleDateFormat mInputFormat;

    //used to show the Heading date after it has been parsed by mInputFormat
    private SimpleDateFormat mFullyWrittenDateFormat;

    //used to fetch the time from the parsed DateCreated
    private SimpleDateFormat mTimeFormat;

    //used to render the Default and Showcase images from the given urls
    private ImageLoader mImageLoader;

    //used in the NewsAdapterItemClickListener
    private NewsAdapter.NewsItemClickListener mNewsItemClickListener;

    //Used to check if the current device is a tablet
    private boolean mIsTablet;

    /**
     * isTablet decides whether the tablet-only views (content, comment box, last comment) are
     * filled and how clicks are split.
     */
    public NewsAdapter( ArrayList<Post> itemList,
                              ImageLoader imageLoader,
                              int interval,
                              AdView adView,
                              AdmobAdapter.AdviewListener listener,
                              NewsItemClickListener newsItemClickListener,
                              boolean isTablet) {
        super(adView, false, interval, itemList, listener);

        //define the ImageLoader
        mImageLoader = imageLoader;

        //parse the date in the correct format
        mInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        //Used when showing the header
        mFullyWrittenDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault());

        //used to format the time
        mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        mNewsItemClickListener = newsItemClickListener;

        mIsTablet = isTablet;
    }

    @Override
    public UltimateRecyclerviewViewHolder getViewHolder(View view) {
        return new UltimateRecyclerviewViewHolder(view);
    }

    @Override
    protected int getNormalLayoutResId() {
        return R.layout.news_item_layout;
    }

    @Override
    protected NewsItemHolder newViewHolder(View view) {
        return new NewsItemHolder(view);
    }

    /**
     * Posts with the same day and month in DateCreated share a header. DateCreated must follow
     * yyyy-MM-dd HH:mm:ss: characters 8-9 are the day and 5-6 the month, so day 07 and month 03
     * give "0703", which is id 703. An empty string gives -1. The year is not part of the id.
     */
    @Override
    public long generateHeaderId(int position) {
        return getItem(position).getDateCreated().length() > 0 ?
                Long.valueOf(getItem(position).getDateCreated().substring(8, 10)
                        + getItem(position).getDateCreated().substring(5, 7)) : -1;
    }

    /**
     * The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        //set the header layout
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.date_header, parent, false);

        return new RecyclerView.ViewHolder(view) {};
    }

    /**
     * Empties the data list held by the base class.
     */
    public void clear() {
        clear(list);
    }

    /**
     * The header shows its group's DateCreated written out as weekday, day, month name and year in
     * the device locale. On a parse failure the text is emptied, so a recycled header never keeps
     * another group's date.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView dateText = (TextView) holder.itemView.findViewById(R.id.tv_date_header);
        try {
            dateText.setText(mFullyWrittenDateFormat.format(mInputFormat.parse(
                    getItem(position).getDateCreated())));
        } catch (ParseException e) {
            e.printStackTrace();
            dateText.setText("");
        }
    }

    /**
     * Position 0 becomes the showcase row and every later position a default row. Both variants
     * live in one layout and one is hidden. Each branch sets both visibilities because holders are
     * recycled between positions.
     */
    @Override
    public void onBindViewHolder(final UltimateRecyclerviewViewHolder holder, final int position) {
        LinearLayout showCaseItem = (LinearLayout) holder.itemView.findViewById(R.id.showcase_item);

        //Create the onClickListener for opening the given news article
        View.OnClickListener newsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the index from
                // getDataArrayPosition, not the raw adapter position.
                mNewsItemClickListener.onNewsItemClick(getDataArrayPosition(position), TYPE_OPEN_WITH_POST);
            }
        };

        //default time
        String time = "00:00:00";

        //Only bind rows that use the news item layout
        if (showCaseItem != null) {
            String dateCreated = getItem(position).getDateCreated();

            //Parse the date from the Post Object
            try {
                // If DateCreated cannot be parsed, the row keeps the placeholder time 00:00:00.
                time = mTimeFormat.format(mInputFormat.parse(dateCreated));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (position == 0) {
                showCaseItem.setVisibility(View.VISIBLE);

                LinearLayout normalItem = (LinearLayout) holder.itemView.findViewById(R.id.default_item);
                normalItem.setVisibility(View.GONE);

                //set showcase item data correctly
                ((NewsItemHolder) holder).showCaseTitle.setText(getItem(position).getTitle());
                ((NewsItemHolder) holder).showCaseImage.setImageUrl(getItem(position).getImageLink(), mImageLoader);
                // Time, comment count and content only appear in the showcase on tablets.
                if (mIsTablet) {
                    ((NewsItemHolder) holder).showCaseTime.setText(time);
                    ((NewsItemHolder) holder).showCaseReacties.setText(String.format("%s reacties", String.valueOf(getItem(position).getCommentsCount())));
                    ((NewsItemHolder) holder).showCaseContent.setText(Html.fromHtml(getItem(position).getContent()));
                }

                //Set the clicklistener on the given View
                holder.itemView.setOnClickListener(newsClickListener);
            } else {
                showCaseItem.setVisibility(View.GONE);

                LinearLayout normalItem = (LinearLayout) holder.itemView.findViewById(R.id.default_item);
                normalItem.setVisibility(View.VISIBLE);

                ((NewsItemHolder) holder).titleText.setText(getItem(position).getTitle());
                ((NewsItemHolder) holder).timeText.setText(time);
                ((NewsItemHolder) holder).reactieText.setText(String.format("%s reacties", String.valueOf(getItem(position).getCommentsCount())));
                ((NewsItemHolder) holder).newsImage.setImageUrl(getItem(position).getImageLink(), mImageLoader);
                // On tablets the row has two click targets and no row-wide listener. The comment
                // box sends 1 (TYPE_OPEN_WITH_COMMENT) and the post box sends 0
                // (TYPE_OPEN_WITH_POST). Phones get one listener on the whole row.
                if (mIsTablet) {
                    // A holder first bound as the showcase keeps its row-wide listener otherwise.
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setClickable(false);
                    LinearLayout commentView = (LinearLayout) holder.itemView.findViewById(R.id.comment_box);
                    LinearLayout postView = (LinearLayout) holder.itemView.findViewById(R.id.post_box);

                    commentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Fetch the correct data array position
                            mNewsItemClickListener.onNewsItemClick(getDataArrayPosition(position), TYPE_OPEN_WITH_COMMENT);

                        }
                    });
                    postView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Fetch the correct data array position
                            mNewsItemClickListener.onNewsItemClick(getDataArrayPosition(position), TYPE_OPEN_WITH_POST);
                        }
                    });

                    Comment lastComment = getItem(position).getLastComment();
                    // getLastComment() is dereferenced directly, so it has to return an object
                    // even for a post without comments. The last-comment fields are only filled
                    // when that comment has an author, and emptied otherwise so a recycled holder
                    // does not show the previous post's comment.
                    if (lastComment.getAuthor() != null) {
                        //Get the date from the Comment and return a readable string
                        String commentDateString = lastComment.getDateCreated();
                        String commentTime = "00:00:00";

                        //Parse the date and set the correct time string
                        try {
                            commentTime = mTimeFormat.format(mInputFormat.parse(commentDateString));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        //Set the comment
                        ((NewsItemHolder) holder).lastCommentTime.setText(commentTime);
                        ((NewsItemHolder) holder).lastCommentAuthor.setText(getItem(position).getLastComment().getAuthor());
                        ((NewsItemHolder) holder).lastCommentContent.setText(getItem(position).getLastComment().getContent());
                    } else {
                        ((NewsItemHolder) holder).lastCommentTime.setText("");
                        ((NewsItemHolder) holder).lastCommentAuthor.setText("");
                        ((NewsItemHolder) holder).lastCommentContent.setText("");
                    }
                    ((NewsItemHolder) holder).contentText.setText(Html.fromHtml(getItem(position).getContent()));
                }
                else {
                    holder.itemView.setOnClickListener(newsClickListener);
                }
            }
        }
    }

    /**
     * type is TYPE_OPEN_WITH_POST (0) or TYPE_OPEN_WITH_COMMENT (1). position is the index in the
     * data list.
     */
    public interface NewsItemClickListener{
        public void onNewsItemClick(int position, int type);
    }

    /**
     * Looks up the views of both row variants at once. Tablet-only views may be absent from the
     * phone layout and are only touched when mIsTablet is set. newsImage and showCaseImage must
     * exist, since setDefaultImageResId is called on them.
     */
    public class NewsItemHolder extends UltimateRecyclerviewViewHolder {
        //Default Item data
        NetworkImageView newsImage;
        TextView titleText;
        TextView contentText;
        TextView timeText;
        TextView reactieText;

        //Tablet data
        TextView lastCommentAuthor, lastCommentContent, lastCommentTime;

        //Showcase Item data
        NetworkImageView showCaseImage;
        TextView showCaseTitle;
        TextView showCaseContent;
        TextView showCaseReacties;
        TextView showCaseTime;

        public NewsItemHolder(View itemView) {
            super(itemView);

            // ajax_rep is shown while the image loads or when no URL is given.
            newsImage = (NetworkImageView)itemView.findViewById(R.id.news_news_image);
            //set the default image
            newsImage.setDefaultImageResId(R.drawable.ajax_rep);
            titleText = (TextView)itemView.findViewById(R.id.news_news_title);
            contentText = (TextView)itemView.findViewById(R.id.news_news_content);
            timeText = (TextView)itemView.findViewById(R.id.news_news_time);
            reactieText = (TextView)itemView.findViewById(R.id.news_news_reacties);

            lastCommentAuthor = (TextView)itemView.findViewById(R.id.news_last_comment_author);
            lastCommentContent = (TextView)itemView.findViewById(R.id.news_last_comment_content);
            lastCommentTime = (TextView)itemView.findViewById(R.id.news_last_comment_date);

            //showCase
            showCaseImage = (NetworkImageView)itemView.findViewById(R.id.showcase_image);
            showCaseImage.setDefaultImageResId(R.drawable.ajax_rep);

            showCaseTitle = (TextView)itemView.findViewById(R.id.showcase_title);
            showCaseContent = (TextView)itemView.findViewById(R.id.showcase_content);
            showCaseReacties = (TextView)itemView.findViewById(R.id.showcase_reacties);
            showCaseTime = (TextView)itemView.findViewById(R.id.showcase_time);
        }
    }
}
