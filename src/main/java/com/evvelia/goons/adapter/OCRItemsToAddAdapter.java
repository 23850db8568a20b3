/*
 * Shows a list of recognised note items waiting to be added, each one of four NoteContentItem
 * kinds: term definitions, paragraphs, unordered lists or ordered lists. Binding picks the kind
 * with instanceof, sets the row header and builds one child view per string in the item. The row's
 * delete button removes a whole entry, and a long press on a child removes that single string;
 * both steps sit behind a confirmation dialog. Every deletion edits the shared dataset or the
 * item's own list and then redraws all rows.
 */
package com.evvelia.goons.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.model.NoteContentItem;
import com.evvelia.goons.util.Misc;
import com.evvelia.goons.widget.editor.note.DefinitionView;
import com.evvelia.goons.widget.editor.note.OrderedListItemView;
import com.evvelia.goons.widget.editor.note.ParagraphView;
import com.evvelia.goons.widget.editor.note.UnorderedListItemView;

import java.util.ArrayList;

public class OCRItemsToAddAdapter extends RecyclerView.Adapter<OCRItemsToAddAdapter.ViewHolder> {

	Context context;
	/**
	 * Holds mixed item types as Object, so onBindViewHolder must test each entry's class.
	 */
	public ArrayList<Object> dataset;
	
	public OCRItemsToAddAdapter(Context context) {
		this.context = context;
		dataset = new ArrayList<Object>();
	}



	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageButton indicator;
		public TextView header;
		public ImageButton deleter;
		public LinearLayout stack;
		
		public ViewHolder(View convertView) {
			super(convertView);

			indicator = (ImageButton)convertView.findViewById(R.id.ocr_to_add_item_indicator);
			header = (TextView)convertView.findViewById(R.id.ocr_to_add_item_header);
			deleter = (ImageButton)convertView.findViewById(R.id.ocr_to_add_item_deleter);
			stack = (LinearLayout)convertView.findViewById(R.id.ocr_to_add_item_children);
		}

	}
	
	@Override
	public int getItemCount() {
		return dataset.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final Object obj = dataset.get(position);
		
		// Removal uses the position captured at bind time. notifyDataSetChanged then rebinds every
		// row, so each handler picks up its row's new index.
		holder.deleter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Misc.showPositiveNegativeActionDialog(context, "Remove item?", "This action can not be undone.", 
						"OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dataset.remove(position);
								notifyDataSetChanged();
								dialog.dismiss();
							}
					
				}, "CANCEL", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					
				});
			}
		});
		
		// Recycled holders keep their old children, so the stack is cleared before the
		// kind-specific views are added.
		holder.stack.removeAllViews();
		
		// The header comes from getTerm, getHeader or getTitle depending on the kind, and each
		// string in the item becomes one child view.
		if (obj instanceof NoteContentItem.TermDefinition){
			final NoteContentItem.TermDefinition td = (NoteContentItem.TermDefinition)obj;
			holder.header.setText(td.getTerm());
			
			for (final String definition : td.getDefinitions()){
				DefinitionView view = new DefinitionView(context, definition);
				view.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						Misc.showPositiveNegativeActionDialog(context, "Remove definition?", "This action can not be undone.", 
								"REMOVE", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// indexOf finds the first equal string, so with duplicate
										// definitions the first copy is removed, which leaves the
										// same visible text. The item is then stored back at its
										// position and all rows are redrawn.
										td.definitions.remove(td.definitions.indexOf(definition));
										dataset.set(position, td);
										notifyDataSetChanged();
										dialog.dismiss();
									}
							
						}, "CANCEL", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
							
						});
						
						return true;
					}
				});
				holder.stack.addView(view);
			}
		} else if (obj instanceof NoteContentItem.Paragraphs) {
			final NoteContentItem.Paragraphs para = (NoteContentItem.Paragraphs)obj;
			holder.header.setText(para.getHeader());
			
			for (final String paragraph : para.getParagraphs()){
					ParagraphView view = new ParagraphView(context, paragraph);
					view.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							Misc.showPositiveNegativeActionDialog(context, "Remove paragraph?", "This action can not be undone.", 
									"REMOVE", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Paragraph removal follows the same steps as
											// definition removal, acting on para.paragraphs.
											para.paragraphs.remove(para.paragraphs.indexOf(paragraph));
											dataset.set(position, para);
											notifyDataSetChanged();
											dialog.dismiss();
										}
								
							}, "CANCEL", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
								
							});
							
							return true;
						}
					});
					holder.stack.addView(view);
			}
			
		} else if (obj instanceof NoteContentItem.UnorderedList) {
			final NoteContentItem.UnorderedList ul = (NoteContentItem.UnorderedList)obj;
			holder.header.setText(ul.getTitle());
			
			// Each bullet becomes one view, and a long press removes the first equal string from
			// ul.items.
			for (final String item : ul.getItems()){
				UnorderedListItemView view = new UnorderedListItemView(context, item);
				view.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						Misc.showPositiveNegativeActionDialog(context, "Remove paragraph?","This action can not be undone.", 
								"REMOVE", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										ul.items.remove(ul.items.indexOf(item));
										dataset.set(position, ul);
										notifyDataSetChanged();
										dialog.dismiss();
									}
							
						}, "CANCEL", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
							
						});
						
						return true;
					}
				});
				holder.stack.addView(view);
			}
		} else if (obj instanceof NoteContentItem.OrderedList) {
			final NoteContentItem.OrderedList ol = (NoteContentItem.OrderedList)obj;
			holder.header.setText(ol.getTitle());
			
			for (final String item : ol.getItems()){
				// Numbering starts at 1, so the item at index 0 shows 1. One view is added per item,
				// so the count so far is its index, even when two items hold the same text.
				OrderedListItemView view = new OrderedListItemView(context, (holder.stack.getChildCount()+1), item);
				view.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						Misc.showPositiveNegativeActionDialog(context, "Remove paragraph?", "This action can not be undone.", 
								"REMOVE", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The rebind renumbers the remaining items from 1, because
										// each number comes from the child count at bind time. For
										// example, removing the second of three items shows the
										// old third item as 2.
										ol.items.remove(ol.items.indexOf(item));
										dataset.set(position, ol);
										notifyDataSetChanged();
										dialog.dismiss();
									}
							
						}, "CANCEL", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
							
						});
						
						return true;
					}
				});
				holder.stack.addView(view);
			}
		}
	}
	
	

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
		// Inflated with attachToRoot false so that RecyclerView attaches the row itself.
		View view = LayoutInflater.from(arg0.getContext()).inflate(R.layout.ocr_to_add_item, arg0, false);
        return new ViewHolder(view);
	}

	/**
	 * Accepts any object; only the four NoteContentItem kinds get a header and child views when
	 * bound.
	 */
	public void addItem(Object obj){
		dataset.add(obj);
		notifyDataSetChanged();
	}
}
