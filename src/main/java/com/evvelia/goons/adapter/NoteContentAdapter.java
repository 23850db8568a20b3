/*
 * Renders a note's content blocks as expandable cards: a term with definitions, paragraphs under a
 * header, and ordered or unordered lists under a title, each shown as header text plus one child
 * row per entry. When the adapter is editable, an "ADDER" string is appended to the dataset and
 * renders as a trailing add row whose tap calls onItemAdderClick. Taps and long presses on
 * headers, indicators and child rows are forwarded to NoteContentListener with the block's
 * position and, for children, the entry index. addItem, changeItem, removeItem and removeItemChild
 * edit the dataset in place and then rebind every row.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.widget.editor.note.DefinitionView;
import com.evvelia.goons.widget.editor.note.OrderedListItemView;
import com.evvelia.goons.widget.editor.note.ParagraphView;
import com.evvelia.goons.widget.editor.note.UnorderedListItemView;

import java.util.ArrayList;

public class NoteContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view type codes returned by getItemViewType. Any other object maps to -1,
     * which onCreateViewHolder renders with the adder layout.
     */
    private static final int TD = 0;
    private static final int PARAGRAPH = 1;
    private static final int LIST_ORDERED = 2;
    private static final int LIST_UNORDERED = 3;

    Context context;
    NoteContentListener listener;
    /**
     * A mixed list of content blocks, ending with the adder marker when editable; the positions
     * passed to the listener index into this list.
     */
    public ArrayList<Object> dataset;
    /**
     * Sets whether each inflated row is clickable and long-clickable, and whether addItem reserves
     * the last slot for the adder marker.
     */
    boolean isEditable;

    /**
     * Modifies the caller's list: with show_item_adder true it gains a trailing "ADDER" entry, so
     * its size grows by one for any code holding the same list.
     */
    public NoteContentAdapter(Context context, ArrayList<Object> dataset, NoteContentListener listener, boolean show_item_adder) {
        this.context = context;
        this.listener = listener;
        this.isEditable = show_item_adder;
        if (show_item_adder)
            dataset.add("ADDER");
        this.dataset = dataset;
    }

    /**
     * objPosition is the block's index in dataset; childPosition is the entry's zero-based index
     * within that block.
     */
    public interface NoteContentListener {
        void onItemHeaderClick(Object obj, int objPosition);
        void onItemHeaderLongClick(Object obj, int objPosition);
        void onItemChildClick(Object obj, int objPosition, int childPosition);
        void onItemChildLongClick(Object obj, int objPosition, int childPosition);
        void onItemAdderClick();
    }

    /**
     * Needs no subviews; its click listener is attached in onBindViewHolder.
     */
    public static class AdderViewHolder extends RecyclerView.ViewHolder {
        public AdderViewHolder(View view) {
            super(view);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        ImageButton indicator;
        ImageButton toggler;
        TextView header;
        LinearLayout children;
        LinearLayout childrenAdder;

        /**
         * Each block type gets its own indicator icon and header hint. The switch has no case for
         * -1 because onCreateViewHolder routes that type to AdderViewHolder.
         */
        public ItemViewHolder(int viewType, View view) {
            super(view);
            this.viewType = viewType;
            indicator = (ImageButton) view.findViewById(R.id.note_content_item_indicator);
            toggler = (ImageButton) view.findViewById(R.id.note_content_item_toggler);
            header = (TextView) view.findViewById(R.id.note_content_item_edittext);
            children = (LinearLayout) view.findViewById(R.id.note_content_item_children);

            switch (viewType){
                case TD:
                    indicator.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_note_item_td_black_24dp));
                    header.setHint("Term");
                    break;
                case PARAGRAPH:
                    indicator.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_note_item_paragraph_black_24dp));
                    header.setHint("Paragraph Header");
                    break;
                case LIST_ORDERED:
                    indicator.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_note_item_list_ordered_black_24dp));
                    header.setHint("Ordered List Title");
                    break;
                case LIST_UNORDERED:
                    indicator.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_note_item_list_unordered_black_24dp));
                    header.setHint("Unordered List Title");
                    break;
            }

            // The listener is set once per holder rather than on each bind, since it only flips
            // this holder's own children container.
            toggler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle();
                }
            });
        }

        /**
         * Flips the children container between shown and hidden and swaps the toggler icon to
         * match: expand-less while open, expand-more while closed. The row is focused first.
         */
        public void toggle(){
            itemView.requestFocus();
            if (children.getVisibility() == View.GONE) {
                toggler.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_expand_less_black_24dp));
                children.setVisibility(View.VISIBLE);
            } else {
                toggler.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_expand_more_black_24dp));
                children.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the checks decides the type; the adder marker and any object outside the
        // four block types yield -1.
        return  (dataset.get(position) instanceof NoteContentItem.TermDefinition) ? TD :
                (dataset.get(position) instanceof NoteContentItem.Paragraphs) ? PARAGRAPH :
                 (dataset.get(position) instanceof NoteContentItem.UnorderedList) ? LIST_UNORDERED :
                  (dataset.get(position) instanceof NoteContentItem.OrderedList) ? LIST_ORDERED :
                    -1;
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder vHolder;

        // The adder layout serves the -1 type, which the marker gets. Both layouts take clickable
        // and long-clickable from isEditable.
        if (viewType == -1) {
            View view = inflater.inflate(R.layout.note_item_adder, viewGroup, false);
            view.setClickable(isEditable);
            view.setLongClickable(isEditable);
            vHolder = new AdderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.note_item, viewGroup, false);
            view.setClickable(isEditable);
            view.setLongClickable(isEditable);
            vHolder = new ItemViewHolder(viewType, view);
        }

        return vHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        // Adder rows only forward taps. Every other holder is an ItemViewHolder, because
        // onCreateViewHolder builds one for each type other than -1.
        if (vHolder instanceof AdderViewHolder) {
            AdderViewHolder aHolder = (AdderViewHolder) vHolder;
            aHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemAdderClick();
                }
            });
        } else {
            // The position is fixed at bind time. Listeners keep reporting it until the row is
            // bound again, which each edit method here triggers through notifyDataSetChanged.
            final int objPosition = position;
            final Object obj = dataset.get(objPosition);

            ItemViewHolder iHolder = (ItemViewHolder) vHolder;

            iHolder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemHeaderClick(obj, objPosition);
                }
            });
            iHolder.header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemHeaderLongClick(obj, objPosition);
                    return true;
                }
            });
            // A tap on the indicator icon reports onItemHeaderLongClick, the same event as a long
            // press on the header.
            iHolder.indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemHeaderLongClick(obj, objPosition);
                }
            });

            // Remove all current children views and create new ones based on our object details from our dataset
            iHolder.children.removeAllViews();

            // Each of the four block checks sets the header text and then adds one child view per
            // entry into the container cleared above, so a recycled row does not keep another
            // block's entries.
            if (obj instanceof NoteContentItem.TermDefinition) {
                final NoteContentItem.TermDefinition td = (NoteContentItem.TermDefinition)obj;
                iHolder.header.setText(td.getTerm());
                for (final String definition : td.getDefinitions()) {
                    // One view is added per entry, so the count so far is this entry's index,
                    // even when two entries hold the same text.
                    final int childPosition = iHolder.children.getChildCount();
                    DefinitionView child = new DefinitionView(context, definition);
                    child.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemChildClick(td, objPosition, childPosition);
                        }
                    });
                    child.editText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            listener.onItemChildLongClick(td, objPosition, childPosition);
                            return true;
                        }
                    });
                    iHolder.children.addView(child);
                }
            }

            // Follows the same pattern as the term block: the header comes from getHeader, and
            // each paragraph gets one ParagraphView with its index taken from the child count
            // before it is added.
            if (obj instanceof NoteContentItem.Paragraphs) {
                final NoteContentItem.Paragraphs para = (NoteContentItem.Paragraphs) obj;
                iHolder.header.setText(para.getHeader());
                for (final String paragraph : para.getParagraphs()) {
                    final int childPosition = iHolder.children.getChildCount();
                    ParagraphView child = new ParagraphView(context, paragraph);
                    child.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemChildClick(para, objPosition, childPosition);
                        }
                    });
                    child.editText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            listener.onItemChildLongClick(para, objPosition, childPosition);
                            return true;
                        }
                    });
                    iHolder.children.addView(child);
                }
            }

            // Unordered list rows show only their text, with no number, and report their index the
            // same way as the other blocks.
            if (obj instanceof NoteContentItem.UnorderedList) {
                final NoteContentItem.UnorderedList ul = (NoteContentItem.UnorderedList) obj;
                iHolder.header.setText(ul.getTitle());
                for (final String item : ul.getItems()) {
                    final int childPosition = iHolder.children.getChildCount();
                    UnorderedListItemView child = new UnorderedListItemView(context, item);
                    child.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemChildClick(ul, objPosition, childPosition);
                        }
                    });
                    child.editText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            listener.onItemChildLongClick(ul, objPosition, childPosition);
                            return true;
                        }
                    });
                    iHolder.children.addView(child);
                }
            }

            if (obj instanceof NoteContentItem.OrderedList) {
                final NoteContentItem.OrderedList ol = (NoteContentItem.OrderedList) obj;
                iHolder.header.setText(ol.getTitle());
                for (final String item : ol.getItems()) {
                    final int childPosition = iHolder.children.getChildCount();
                    // The shown number is one-based while the reported childPosition stays
                    // zero-based, so the first item displays 1 and reports 0.
                    OrderedListItemView child = new OrderedListItemView(context, childPosition + 1, item);
                    child.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemChildClick(ol, objPosition, childPosition);
                        }
                    });
                    child.editText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            listener.onItemChildLongClick(ol, objPosition, childPosition);
                            return true;
                        }
                    });
                    iHolder.children.addView(child);
                }
            }
        }
    }

    /**
     * When editable, new blocks go before the adder marker. With three blocks plus the marker the
     * size is 4, so the block lands at index 3 and the marker moves to 4. Read-only adapters
     * append at the end.
     */
    public void addItem(Object obj) {
        int adderPosition = (isEditable) ? dataset.size() - 1 : dataset.size();
        dataset.add(adderPosition, obj);
        notifyDataSetChanged();
    }

    /**
     * The replacement should be one of the four block types; any other object gets type -1 from
     * getItemViewType and renders as an adder row.
     */
    public void changeItem(int objPosition, Object replacement) {
        dataset.set(objPosition, replacement);
        notifyDataSetChanged();
    }

    /**
     * Later blocks shift down by one, and the full rebind refreshes the positions their listeners
     * report.
     */
    public void removeItem(int position) {
        dataset.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removes the entry from the block object's own list, so anyone holding the same block sees
     * the change. Any block that is a NoteContentItem.List loses the entry from its items.
     */
    public void removeItemChild(int objPosition, int childPosition) {
        Object obj = dataset.get(objPosition);
        if (obj instanceof NoteContentItem.TermDefinition) {
            ((NoteContentItem.TermDefinition) obj).definitions.remove(childPosition);
        } else if (obj instanceof NoteContentItem.Paragraphs) {
            ((NoteContentItem.Paragraphs) obj).paragraphs.remove(childPosition);
        } else if (obj instanceof NoteContentItem.List) {
            ((NoteContentItem.List) obj).items.remove(childPosition);
        }
        // The full rebind renumbers the remaining children: removing index 1 from an ordered list
        // of three relabels the last item from 3 to 2.
        notifyDataSetChanged();
    }
}
