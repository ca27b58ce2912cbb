/*
 * Binds the flattened element list of a Form to a ListView, giving each kind of element its own
 * row layout and recycled view holder, and writes user edits back into the question objects.
 * getView picks a prepare method through getItemViewType. Each prepare method detaches the
 * widget's change listener, loads the answer and enabled state, then reattaches the listener. Each
 * listener finds the holder through the row's tag, stores the answer and records the question as
 * lastChangedQuestion. Boolean and dictionary answers drive checkTopAnswerDependancyForParent,
 * which enables or disables dependent questions and rebinds the visible rows; integer answers set
 * the photo count of dependent dynamic photo questions.
 */
package com.lorlavio.sfa.form;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.Form.OnElementsUpdatedListener;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Header;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;
import com.lorlavio.ui.EditTextDate;
import com.lorlavio.ui.EditTextTime;
import com.lorlavio.ui.EditTextWithDialog;
import com.lorlavio.ui.SearchableSpinner;
import com.lorrorio.ui.ExtendedEditText;
import com.lorrorio.ui.NumberPicker;
import com.lorrorio.ui.OnNumberChangeListener;
import com.lorrorio.ui.OnTextChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class FormAdapter extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType. They run from 0 to 10, so each stays below
	 * VIEW_TYPE_COUNT, which ListView requires when it recycles views by type.
	 */
	public static final int VIEW_QUESTION_BOOLEAN = 0;
	public static final int VIEW_QUESTION_INTEGER = 1;
	public static final int VIEW_QUESTION_TEXT = 2;
	public static final int VIEW_QUESTION_DECIMAL = 3;
	public static final int VIEW_QUESTION_DICTIONARY = 4;
	public static final int VIEW_QUESTION_DATE = 5;
	public static final int VIEW_QUESTION_TIME = 6;
	public static final int VIEW_QUESTION_PHOTO = 7;
	public static final int VIEW_HEADER = 8;
	public static final int VIEW_HEADER_QTY = 9;
	public static final int VIEW_HEADER_AVAIL = 10;
    
	/**
	 * Must equal the number of distinct view type ids above; getViewTypeCount returns it.
	 */
	public static final int VIEW_TYPE_COUNT = 11;

	protected Context context;
	protected LayoutInflater inflater;

	protected Form form;
	/**
	 * Keyed by item id. Header rows use it to show the item group's HTML name in place of their
	 * own body.
	 */
	protected Map<Integer, ItemGroup> itemGroupMap;
	/**
	 * Set by every change listener; refreshVisibleElements skips the row bound to this question.
	 */
	protected Question lastChangedQuestion;
	protected ListView listView;
	protected ItemGroupLongClickListener itemGroupLongClickListener;
	protected QuestionPhotosRequestListener questionPhotosRequestListener;
	protected ScanQrCodeListener scanQrCodeListener;
	
	/**
	 * Rows currently shown, in adapter order. search and clearSearch replace it, and every lookup
	 * and dependency method walks it.
	 */
	protected List<Element> currentFormElements;
	/**
	 * When true, invalid questions get the required background. It is changed through
	 * setHighlightInvalid, which also redraws the list.
	 */
	protected boolean highlightInvalid = false;

	/**
	 * Attached only to plain header rows in prepareViewHeader, so the view's tag is always a
	 * HeaderViewHolder. Only headers tied to an item group are forwarded.
	 */
	protected OnLongClickListener headerLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
			Integer itemGroupId = holder.header.getItemId();
			if (itemGroupId != null && itemGroupLongClickListener != null) {
				itemGroupLongClickListener.onItemGroupLongClick(itemGroupId);
			}
			// Returns true even when nothing is forwarded, so the long press always counts as
			// handled.
			return true;
		}
	};
	
	/**
	 * Attached to the question text of header-style boolean and integer rows. The TextView's
	 * parent is the row, and the row's tag holds the holder.
	 */
	protected OnLongClickListener onHeaderQuestionLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			View headerView = (View) v.getParent();
			ViewHolderQuestion holder = (ViewHolderQuestion) headerView.getTag();
			Question question = holder.getQuestion();
			Integer itemGroupId = question.getItemId();
			if (itemGroupId != null && itemGroupLongClickListener != null) {
				itemGroupLongClickListener.onItemGroupLongClick(itemGroupId);
			}
			return true;
		}
	};
	
	/**
	 * A radio group fires for both the newly checked and the newly unchecked button. Acting only
	 * when isChecked is true records one answer per selection.
	 */
	protected OnCheckedChangeListener onBooleanYesClickListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
			if (isChecked) {
				onBooleanClick(btnView, true);
			}
		}
	};
	protected OnCheckedChangeListener onBooleanNoClickListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
			if (isChecked) {
				onBooleanClick(btnView, false);
			}
		}
	};
	/**
	 * The picker sits directly in the row, so its parent's tag is the holder. A picker value of -1
	 * means no answer and is stored as null.
	 */
	protected OnNumberChangeListener onIntegerNumberChangedListener = new OnNumberChangeListener() {
		@Override
		public void onNumberChanged(View v, int oldNum, int newNum) {
			View parent = (View) v.getParent();

			QuestionIntegerViewHolder holder = (QuestionIntegerViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			Integer answer = newNum == -1 ? null : Integer.valueOf(newNum);
			
			
			//check if photo question depends on integer question
			Question currentQuestion = holder.getQuestion();
			// Each dynamic photo question that depends on this integer question gets its minimum
			// and maximum photo count set to the new number and becomes required. For example,
			// entering 3 sets constraints (3, 3), and clearing the picker sets (null, null).
			for(Element el : currentFormElements) {
				if(el.getType() != Element.TYPE_QUESTION) continue;
				
				Question q = (Question) el;
				//select only photo questions
				if(q.getQuestionType() != 6) continue;
				
				QuestionPhoto photoQuestion = (QuestionPhoto) q;
				
				QuestionInteger intQuestion = (QuestionInteger) holder.element;
				
				if(photoQuestion.isDynamic && photoQuestion.getDependantTopId() != null) {
					//current question is Integer. check IDs
					if(intQuestion.getId() == photoQuestion.getDependantTopId()) {
						//check item ids
						if(currentQuestion.getItemId() != null && photoQuestion.getItemId() != null && currentQuestion.getItemId().intValue() == photoQuestion.getItemId().intValue()) {
							// Reached when both questions carry the same item id, so only the
							// photo question in the same item group is updated.
							photoQuestion.setConstraints(answer, answer);
							photoQuestion.setRequired(true);
							// Applies the same constraints to the question with this id in the
							// groups of form.elements; notifyDataSetChanged then redraws the photo
							// rows with the new minimum.
							updateAnswerInOriginalElementWithId(photoQuestion.getId(), answer, photoQuestion.getItemId());
							notifyDataSetChanged();
						}
						else if(currentQuestion.getItemId() == null) {
							// Reached when the integer question has no item id; in that case the
							// photo question's item id is not checked.
							photoQuestion.setConstraints(answer, answer);
							photoQuestion.setRequired(true);
							updateAnswerInOriginalElementWithId(photoQuestion.getId(), answer, null);
							notifyDataSetChanged();
						}
							
						
					}
				}
			}
			
			// A disabled question keeps its old answer, and the picker value is ignored for it.
			if (!holder.getQuestion().isDisabled()) {
				QuestionInteger question = (QuestionInteger) holder.getQuestion();
				question.setAnswer(answer);
			}

			// Header-style quantity rows keep the background set in prepareViewQuestionInteger, so
			// the validation colour is applied only to plain rows.
			if (!holder.getQuestion().isHeader()) {
				refreshValidationHighlight(parent);
			}
		}
	};
	
	protected OnTextChangeListener onTextChangedListener = new OnTextChangeListener() {
		@Override
		public void onTextChange(int id, View v, String newText) {
			// The edit text sits inside a frame within the row, so the holder is two parents up.
			View parent = (View) v.getParent().getParent();

			QuestionTextViewHolder holder = (QuestionTextViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			if (!holder.getQuestion().isDisabled()) {
				QuestionText question = (QuestionText) holder.getQuestion();
				question.setAnswer(newText);
			}

			refreshValidationHighlight(parent);
		}
	};

	protected OnTextChangeListener onDecimalNumberChangedListener = new OnTextChangeListener() {
		@Override
		public void onTextChange(int id, View v, String newText) {
			View parent = (View) v.getParent();

			QuestionDecimalViewHolder holder = (QuestionDecimalViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			if (!holder.getQuestion().isDisabled()) {
				QuestionDecimal question = (QuestionDecimal) holder.getQuestion();
				// Reads the widget's current text rather than newText, so the stored answer
				// matches what the field shows.
				question.setAnswer(holder.answerEET.getText().toString());
			}

			refreshValidationHighlight(parent);
		}
	};

	protected OnItemSelectedListener onDictionaryChangedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
			// The spinner's parent is the row that carries the holder tag.
			View parent = (View) parentView.getParent();

			QuestionDictionaryViewHolder holder = (QuestionDictionaryViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			// The dictionary adapter maps the selected position back to a dictionary id.
			DictionaryAdapter adapter = (DictionaryAdapter) parentView.getAdapter();
			Integer answer = adapter.getIdByPos(position);
			QuestionDictionary question = holder.getQuestion();

			if (!holder.getQuestion().isDisabled()) {
				QuestionDictionary questionDict = (QuestionDictionary) holder.getQuestion();
				questionDict.setAnswer(answer);
			}

			refreshValidationHighlight(parent);
			
			// After the answer is stored, questions that depend on this dictionary question are
			// re-evaluated.
			if(question != null)
				checkTopAnswerDependancyForParent(question);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing
		}
	};

	protected OnTextChangeListener onDateChangedListener = new OnTextChangeListener() {
		@Override
		public void onTextChange(int id, View v, String newText) {
			View parent = (View) v.getParent();

			QuestionDateViewHolder holder = (QuestionDateViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			// The answer is the widget's parsed date, not the text string passed in.
			LocalDate answer = holder.answerETD.getLocalDate();

			if (!holder.getQuestion().isDisabled()) {
				QuestionDate question = (QuestionDate) holder.getQuestion();
				question.setAnswer(answer);
			}

			refreshValidationHighlight(parent);
		}
	};

	protected OnTextChangeListener onTimeChangedListener = new OnTextChangeListener() {
		@Override
		public void onTextChange(int id, View v, String newText) {
			View parent = (View) v.getParent();

			QuestionTimeViewHolder holder = (QuestionTimeViewHolder) parent.getTag();

			setLastChangedQuestion(holder.getQuestion());

			// The answer is the widget's parsed time, not the text string passed in.
			LocalTime answer = holder.answerETT.getLocalTime();

			if (!holder.getQuestion().isDisabled()) {
				QuestionTime question = (QuestionTime) holder.getQuestion();
				question.setAnswer(answer);
			}

			refreshValidationHighlight(parent);
		}
	};

	protected OnClickListener onEditPhotosListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The edit button sits two levels below the row.
			View parent = (View) v.getParent().getParent();

			QuestionPhotoViewHolder holder = (QuestionPhotoViewHolder) parent.getTag();
			QuestionPhoto question = holder.getQuestion();

			setLastChangedQuestion(question);

			// Without a registered listener, the click only updates lastChangedQuestion and the
			// highlight.
			if (questionPhotosRequestListener != null) {
				questionPhotosRequestListener.onRequestPhotosEdit(question);
			}

			refreshValidationHighlight(parent);
		}
	};
	
	/**
	 * Form calls this when its elements change. Every visible row except the one just edited is
	 * then rebound.
	 */
	protected OnElementsUpdatedListener onFormElementsUpdatedListener = new OnElementsUpdatedListener() {
		@Override
		public void onElementsUpdated() {
			FormAdapter.this.refreshVisibleElements(lastChangedQuestion);
		}
	};
	
	
	/**
	 * The order of steps matters here: currentFormElements and listView must be set before
	 * analizeAnswersDependants runs. That method walks the list and may call
	 * refreshVisibleElements on the ListView.
	 */
	public FormAdapter(Context context, Form form, ListView listView) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		form.setOnElementsUpdatedListener(onFormElementsUpdatedListener);
		this.form = form;
		this.currentFormElements = form.getFlattenedElements(null);
		this.itemGroupMap = form.getItemGroupMap();
		this.listView = listView;
		analizeAnswersDependants();
	}

	@Override
	public int getCount() {
		return currentFormElements.size();
	}

	@Override
	public Element getItem(int position) {
		return currentFormElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so every row reports 0 and rows are addressed by position.
		return 0;
	}


	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	/**
	 * Finds the first photo question that counts: either one without a top question, or a dynamic
	 * one whose top question has an answer. If it has no photos yet, asks the photo listener to
	 * open editing. Photo questions after it are never looked at.
	 */
	public void addPhotoToFirstQuestion() {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getQuestionType() == 6 && q.getDependantTopId() == null) {
    			QuestionPhoto photoQuestion = (QuestionPhoto) q;
    			if(photoQuestion.getPhotosCount() < 1) {
    				questionPhotosRequestListener.onRequestPhotosEdit(photoQuestion);
    			}
    			break;
    		}
    		// A dynamic photo question whose top question is unanswered is passed over, and the
    		// scan moves on to the next one.
    		if(q.getQuestionType() == 6 && q.getDependantTopId() != null) {
    			//this is dynamic photo question, check topQuestion answer
    			boolean status = getDependantTopQuestionStatus(q.getDependantTopId());
    			if(status) {
    				QuestionPhoto photoQuestion = (QuestionPhoto) q;
        			if(photoQuestion.getPhotosCount() < 1) {
        				questionPhotosRequestListener.onRequestPhotosEdit(photoQuestion);
        			}
        			break;
    			}
    		}
    	}
		
	}
	
	/**
	 * Same scan as addPhotoToFirstQuestion. Returns false only when the first counting photo
	 * question has no photos. Returns true when it has photos or when no such question exists.
	 */
	public boolean checkPhotoToFirstQuestion() {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getQuestionType() == 6 && q.getDependantTopId() == null) {
    			QuestionPhoto photoQuestion = (QuestionPhoto) q;
    			if(photoQuestion.getPhotosCount() < 1) {
    				return false;
    			}
    			break;
    		}
    		if(q.getQuestionType() == 6 && q.getDependantTopId() != null) {
    			//this is dynamic photo question, check topQuestion answer
    			boolean status = getDependantTopQuestionStatus(q.getDependantTopId());
    			if(status) {
    				QuestionPhoto photoQuestion = (QuestionPhoto) q;
        			if(photoQuestion.getPhotosCount() < 1) {
        				return false;
        			}
        			break;
    			}
    		}
    	}
		return true;
	}
	
	/**
	 * Called once from the constructor to set the starting disabled state of dependent questions.
	 * It collects each distinct top question that some dependent points to, then evaluates the
	 * dependents of each one once.
	 */
	private void analizeAnswersDependants() {
		ArrayList<Question> topQuestions = new ArrayList<Question>();
		for(Element el : currentFormElements) {
    		if(el.getType() == Element.TYPE_QUESTION) {
    			Question q = (Question) el;
    			if(q.getDependantTopId() == null) continue;
    			if(q.getAnswerTopId() == null) continue;
    			Question topQuestion = getParentElement(q.getDependantTopId());
    			if(q.getItemId() != null) {
    				// For a dependent with an item id, only the top question in the same item
    				// group counts. If none matches, the dependent is skipped.
    				topQuestion = getParentElement(q.getDependantTopId(),q.getItemId());
    			}
    			if(topQuestion == null) continue;
    			// A top question shared by several dependents is added once, so its dependents are
    			// evaluated once.
    			if(topQuestions.contains(topQuestion)) continue;
    			topQuestions.add(topQuestion);
    		}
    	}
		for(Question q : topQuestions) {
			checkTopAnswerDependancyForParent(q);
		}
	}
	
	/**
	 * Returns the first question with this id, whatever its item id, or null if there is none.
	 */
	private Question getParentElement(int id) {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getId() == id) {
    			return q;
    		}			
    	}
		return null;
	}
	
	/**
	 * Like the one-argument form, but the question must also carry the given item id. Questions
	 * without an item id never match.
	 */
	private Question getParentElement(int id, int itemId) {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getId() == id && q.getItemId() != null && q.getItemId().intValue() == itemId) {
    			return q;
    		}			
    	}
		return null;
	}
	
	/**
	 * True when the first question with this id has any answer; false when it is unanswered or
	 * absent. Item ids are ignored, so when several rows share the id, the first in list order
	 * decides.
	 */
	private boolean getDependantTopQuestionStatus(Integer dependantTopId) {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getId() == dependantTopId) {
    			return q.getAnswer() == null ? false : true;
    		}			
    	}
		return false;
	}
	
	public boolean getHighlightInvalid() {
		return highlightInvalid;
	}

	/**
	 * Redraws all rows so every visible question picks up the new highlight state.
	 */
	public void setHighlightInvalid(boolean highlightInvalid) {
		this.highlightInvalid = highlightInvalid;
		notifyDataSetChanged();
	}

	/**
	 * Question types 1 and 5 switch to a header layout when the question is a header; the other
	 * types ignore isHeader. Unknown question or element types throw, so a new type needs a branch
	 * here, a branch in getView and a VIEW_ constant.
	 */
	@Override
	public int getItemViewType(int position) {
		Element element = getItem(position);

		switch (element.getType()) {
			case Element.TYPE_QUESTION:
				Question question = (Question) element;
				switch (question.getQuestionType()) {
					case 1:
						if(!question.isHeader()) {
							return VIEW_QUESTION_BOOLEAN;
						} else {
							return VIEW_HEADER_AVAIL;
						}
					case 5:
						if(!question.isHeader()) {
							return VIEW_QUESTION_INTEGER;
						} else {
							return VIEW_HEADER_QTY;
						}
					case 7:
						return VIEW_QUESTION_TEXT;
					case 3:
						return VIEW_QUESTION_DECIMAL;
					case 4:
						return VIEW_QUESTION_DICTIONARY;
					case 2:
						return VIEW_QUESTION_DATE;
					case 8:
			            return VIEW_QUESTION_TIME;
					case 6:
						return VIEW_QUESTION_PHOTO;
					default:
						throw new RuntimeException("Not implemented");
				}
			case Element.TYPE_HEADER:
				return VIEW_HEADER;
			default:
				throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Element element = getItem(position);
		View view;
		switch (getItemViewType(position)) {

			// Header rows skip updateCommonQuestionStyles. Their text colour and background come
			// from the header branch of the prepare method.
			case VIEW_HEADER_AVAIL:
				view = prepareViewQuestionBoolean((QuestionBoolean) element, convertView, parent);

				break;
			case VIEW_QUESTION_BOOLEAN:
				view = prepareViewQuestionBoolean((QuestionBoolean) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;
			
			case VIEW_HEADER_QTY:
				view = prepareViewQuestionInteger((QuestionInteger) element, convertView, parent);
				break;
				
			case VIEW_QUESTION_INTEGER:
				view = prepareViewQuestionInteger((QuestionInteger) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_QUESTION_TEXT:
				view = prepareViewQuestionText((QuestionText) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_QUESTION_DECIMAL:
				view = prepareViewQuestionDecimal((QuestionDecimal) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_QUESTION_DICTIONARY:
				view = prepareViewQuestionDictionary((QuestionDictionary) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_QUESTION_DATE:
				view = prepareViewQuestionDate((QuestionDate) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_QUESTION_TIME:
                view = prepareViewQuestionTime((QuestionTime) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;
                
			case VIEW_QUESTION_PHOTO:
				view = prepareViewQuestionPhoto((QuestionPhoto) element, convertView, parent);
				updateCommonQuestionStyles(view);
				break;

			case VIEW_HEADER:
				view = prepareViewHeader((Header) element, convertView, parent);
				break;

			default:
				throw new RuntimeException("Not implemented");
		}

		return view;
	}

	/**
	 * Rebuilds the list from the form using the filter text. clearSearch passes null to get the
	 * full list back.
	 */
	public void search(String text) {
        currentFormElements = form.getFlattenedElements(text);
        notifyDataSetChanged();
    }

	public void clearSearch() {
        currentFormElements = form.getFlattenedElements(null);
        notifyDataSetChanged();
    }
	
	protected void setLastChangedQuestion(Question q) {
		lastChangedQuestion = q;
	}

	/**
	 * Rebinds each visible row whose holder is a question holder (type 1) by calling getView with
	 * the existing child as convertView. The row for lastChangedQuestion is skipped, so the widget
	 * being edited is not reset. Header holders are left alone. Example: with positions 5 to 9
	 * visible, children 0 to 4 are visited.
	 */
	protected void refreshVisibleElements(Question lastChangedQuestion) {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		for (int i = first; i <= last; i++) {
			View view = listView.getChildAt(i - first);

			ViewHolder holder = (ViewHolder) view.getTag();

			if (holder.getType() == 1) {
				ViewHolderQuestion questionHolder = (ViewHolderQuestion) holder;
				if (questionHolder.getQuestion() != lastChangedQuestion) {
					getView(i, view, listView);
				}
			}
		}
	}

	/**
	 * Only question holders are coloured. The required background shows only while highlighting is
	 * on and the question reports itself invalid.
	 */
	protected void refreshValidationHighlight(View view) {
		Resources res = context.getResources();

		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder.getType() != 1) {
			return;
		}

		ViewHolderQuestion questionHolder = (ViewHolderQuestion) holder;
		Question question = questionHolder.getQuestion();

		if (getHighlightInvalid() && !question.isValid()) {
			view.setBackgroundColor(res.getColor(R.color.color_required_background));
		} else {
			view.setBackgroundColor(res.getColor(R.color.color_list_background));
		}
	}

	/**
	 * Recycled rows still carry the previous question's styling, so the background, typeface and
	 * colour are reset before the current question's state is applied.
	 */
	protected void updateCommonQuestionStyles(View view) {
		Resources res = context.getResources();

		view.setBackgroundColor(res.getColor(R.color.color_list_background));

		ViewHolderQuestion holder = (ViewHolderQuestion) view.getTag();
		Question question = (Question) holder.getQuestion();

		holder.bodyTV.setTypeface(null, Typeface.NORMAL);
		holder.bodyTV.setTextColor(res.getColor(R.color.color_list_text));

		String body = question.getBody();
		if(body != null) {
			holder.bodyTV.setText(Html.fromHtml(body));
			// For dynamic photo questions with a positive minimum, the minimum count is appended
			// in parentheses after the body text.
			if(question.getQuestionType() == 6) {
				QuestionPhoto photoQuestion = (QuestionPhoto) question;
				if(photoQuestion.isDynamic && photoQuestion.getMinPhotos() != null && photoQuestion.getMinPhotos() > 0) {
					holder.bodyTV.setText(Html.fromHtml(body) + " (wymagane:"+photoQuestion.getMinPhotos()+")");
				}
			}
		}

		// Later rules override earlier ones: the disabled colour replaces the required colour, and
		// a marked question becomes bold in any state.
		if (question.isRequired() && !question.isDisabled()) {
			holder.bodyTV.setTypeface(null, Typeface.BOLD);
			holder.bodyTV.setTextColor(res.getColor(R.color.color_visit_required_text));
		}

		if (question.isDisabled()) {
			holder.bodyTV.setTextColor(res.getColor(R.color.color_list_text_disabled));
		}

		if (question.isMarked()) {
			holder.bodyTV.setTypeface(null, Typeface.BOLD);
		}

		// Sets the final background, replacing the list background set at the start of this
		// method.
		refreshValidationHighlight(view);
	}

	/**
	 * The position counts every element, headers included, so it equals the adapter position of
	 * the first invalid question. When no question is invalid, the list does not scroll.
	 */
	public void scrollToFirstInvalidElement() {
		boolean found = false;
		int position = 0;
		for (Element element : currentFormElements) {
			if (element.getType() == Element.TYPE_QUESTION) {
				Question question = (Question) element;
				if (!question.isValid()) {
					found = true;
					break;
				}
			}
			++position;
		}

		if (found) {
			listView.setSelection(position);
		}
	}

	/**
	 * The layout is inflated and the long click wired only for a fresh view; a recycled view
	 * already has both.
	 */
	protected View prepareViewHeader(Header header, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_header, parent, false);

			HeaderViewHolder holder = new HeaderViewHolder();
			holder.bodyTV = (TextView) view.findViewById(R.id.listTVHeader);

			view.setOnLongClickListener(headerLongClickListener);
			view.setTag(holder);
		}
		if (!header.isMarked()) {
			view.setBackgroundColor(context.getResources().getColor(R.color.listHeader));
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.color_marked_background));
		}

		HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
		holder.header = header;

		// Headers tied to an item group show the group's HTML name instead of their own body.
		if (header.getItemId() == null) {
			holder.bodyTV.setText(header.getBody());
		} else {
			ItemGroup itemGroup = itemGroupMap.get(header.getItemId());
			holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
		}
		return view;
	}

	/**
	 * Shared by the yes and no listeners. The button's parent is the RadioGroup, and the
	 * RadioGroup's parent is the row.
	 */
	protected void onBooleanClick(View btnView, boolean isYesCheckd) {
		Boolean selected = isYesCheckd;

		View parent = (View) btnView.getParent().getParent();

		QuestionBooleanViewHolder holder = (QuestionBooleanViewHolder) parent.getTag();

		setLastChangedQuestion(holder.getQuestion());

		if (!holder.getQuestion().isDisabled()) {
			QuestionBoolean question = (QuestionBoolean) holder.getQuestion();
			question.setAnswer(selected);
		}

		if (!holder.getQuestion().isHeader()) {
			refreshValidationHighlight(parent);
		}
		
		// Runs even for disabled questions, so dependents are always re-evaluated; a disabled top
		// question disables its dependents.
		Question question = (Question) holder.getQuestion();
		if(question != null) {
			checkTopAnswerDependancyForParent(question);
		}
	}

	/**
	 * Each bind detaches the listeners, shows the answer, styles header rows, sets the enabled
	 * state, then reattaches the listeners.
	 */
	protected View prepareViewQuestionBoolean(QuestionBoolean question, View view, ViewGroup parent) {

		if (view == null) {
			QuestionBooleanViewHolder holder = new QuestionBooleanViewHolder();

			view = inflater.inflate(R.layout.list_item_radiobuttons, parent, false);

			holder.bodyTV = (TextView) view.findViewById(R.id.listItemRadioTVQuestion);
			holder.answerRG = (RadioGroup) view.findViewById(R.id.listItemRadioRBsAnswer);
			holder.yesBtn = (RadioButton) view.findViewById(R.id.listItemRadioRBYes);
			holder.noBtn = (RadioButton) view.findViewById(R.id.listItemRadioRBNo);
			// The header long click is set only when the view is created. Header and plain boolean
			// rows have different view types, so a recycled view keeps the right setting.
			if(question.isHeader()) {
				holder.bodyTV.setLongClickable(true);
				holder.bodyTV.setOnLongClickListener(onHeaderQuestionLongClickListener);
			}

			view.setTag(holder);
		}

		QuestionBooleanViewHolder holder = (QuestionBooleanViewHolder) view.getTag();

		holder.setQuestion(question);

		// The listeners are removed first so that setChecked and clearCheck below do not write
		// back into the question or start dependency checks.
		holder.yesBtn.setOnCheckedChangeListener(null);
		holder.noBtn.setOnCheckedChangeListener(null);

		Boolean answer = question.getAnswer();
		if (answer != null) {
			if (answer) {
				holder.yesBtn.setChecked(true);
			} else {
				holder.noBtn.setChecked(true);
			}
		} else {
			// No answer clears both buttons.
			holder.answerRG.clearCheck();
		}
		
		if(question.isHeader()) {
			ItemGroup itemGroup = itemGroupMap.get(question.getItemId());
			holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
			holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_list_text));
			if(question.isRequired() && !question.isDisabled()) {
				holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_visit_required_text));
			}
			int colorResourceId = question.isMarked() ? R.color.color_marked_background : R.color.listHeader;
			view.setBackgroundColor(context.getResources().getColor(colorResourceId));
		}

		if (question.isDisabled()) {
			// A disabled question shows no selection, while any stored answer stays in the
			// question.
			holder.answerRG.clearCheck();
			holder.yesBtn.setEnabled(false);
			holder.noBtn.setEnabled(false);
		} else if (question.isReadOnly()) {
			holder.yesBtn.setEnabled(false);
			holder.noBtn.setEnabled(false);
		} else {
			holder.yesBtn.setEnabled(true);
			holder.noBtn.setEnabled(true);
		}

		holder.yesBtn.setOnCheckedChangeListener(onBooleanYesClickListener);
		holder.noBtn.setOnCheckedChangeListener(onBooleanNoClickListener);

		return view;
	}

	/**
	 * Walks only Group elements of form.elements and, within them, questions of type 6 with this
	 * id. With an item id given, the question's item id must be equal; with null, every such
	 * question is updated. Each match becomes required, with minimum and maximum set to qty.
	 */
	protected void updateAnswerInOriginalElementWithId(int id, Integer qty, Integer itemId) {
		for(Element el : form.elements) {
    		if(el.getType() == Element.TYPE_GROUP) {
    			Group g = (Group) el;
    			for(Question q : g.getQuestions()) {
    				if(q.getQuestionType() == 6 && q.getId() == id) {
    					if(itemId != null && q.getItemId().intValue() == itemId.intValue()) {
    						QuestionPhoto photoQuestion = (QuestionPhoto) q;
	    					photoQuestion.setRequired(true);
	    					photoQuestion.setConstraints(qty, qty);
    					}
    					else if(itemId == null) {
    						QuestionPhoto photoQuestion = (QuestionPhoto) q;
	    					photoQuestion.setRequired(true);
	    					photoQuestion.setConstraints(qty, qty);
    					}
    				}
    			}
    		}
    		else continue;
    	}
	}
	
	/**
	 * Plain rows use the number field layout. Header rows use the item header layout with a
	 * quantity picker and the header long click.
	 */
	protected View prepareViewQuestionInteger(QuestionInteger question, View view, ViewGroup parent) {

		if (view == null) {
			QuestionIntegerViewHolder holder = new QuestionIntegerViewHolder();

			if(!question.isHeader()) {
				view = inflater.inflate(R.layout.list_item_number_field_w_buttons, parent, false);
				
				holder.bodyTV = (TextView) view.findViewById(R.id.listItemNumberTVQuestion);
				holder.answerNP = (NumberPicker) view.findViewById(R.id.listItemNumberPicker);
				
			} else {
				view = inflater.inflate(R.layout.list_item_header_w_qty, parent, false);
				
				holder.bodyTV = (TextView) view.findViewById(R.id.listItemTVArticle);
				holder.answerNP = (NumberPicker) view.findViewById(R.id.listItemNPQuantity);
				holder.bodyTV.setLongClickable(true);
				holder.bodyTV.setOnLongClickListener(onHeaderQuestionLongClickListener);				
			}
			
			view.setTag(holder);
		}

		QuestionIntegerViewHolder holder = (QuestionIntegerViewHolder) view.getTag();

		holder.setQuestion(question);

		holder.answerNP.setOnNumberChangeListener(null);

		Integer minNum = holder.getQuestion().getMin();
		// Null or negative bounds become 0. Example: min -2 and max null give a range of 0 to 0,
		// and no absolute maximum is set because max is not above 0.
		Integer min = minNum == null ? 0 : minNum >= 0 ? minNum : 0;
		holder.answerNP.setMinimum(min);

		Integer maxNum = holder.getQuestion().getMax();
		Integer max = maxNum == null ? 0 : maxNum >= 0 ? maxNum : 0;
		holder.answerNP.setMaximum(max);

        if (max > 0) {
            holder.answerNP.setAbsoluteMaximum(max);
        }

		Integer answerNum = question.getAnswer();
		// The value is read back from the picker, and if it differs from the stored answer the
		// question takes the picker's value, so the model and the display agree.
		if (answerNum != null) {
			holder.answerNP.setValue(answerNum);
			answerNum = holder.answerNP.getValue();
			if (answerNum != question.getAnswer()) {
				question.setAnswer(answerNum);
			}
		} else {
			// -1 shows an empty picker, matching the -1 to null mapping in
			// onIntegerNumberChangedListener.
			holder.answerNP.setValue(-1);
		}
		
		if(question.isHeader()) {
			ItemGroup itemGroup = itemGroupMap.get(question.getItemId());
			holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
			holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_list_text));
			if(question.isRequired() && !question.isDisabled()) {
				holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_visit_required_text));
			}
			int colorResourceId = question.isMarked() ? R.color.color_marked_background : R.color.listHeader;
			view.setBackgroundColor(context.getResources().getColor(colorResourceId));
		}

		if (question.isDisabled()) {
			// Disabled questions get a 0 to 0 range and an empty value; the stored answer is not
			// cleared here.
			holder.answerNP.setMinimum(0);
			holder.answerNP.setMaximum(0);
			holder.answerNP.setValue(-1);
			holder.answerNP.setEnabled(false);
		} else {
			holder.answerNP.setEnabled(!question.isReadOnly());
		}

		holder.answerNP.requestEditTextFocus(false);
		// Attached last so the setValue calls above never reach the listener.
		holder.answerNP.setOnNumberChangeListener(onIntegerNumberChangedListener);

		return view;
	}

	protected View prepareViewQuestionText(QuestionText question, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_textfield_w_dialog, parent, false);

			final QuestionTextViewHolder holder = new QuestionTextViewHolder();
			holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);
			holder.answerETD = (EditTextWithDialog) view.findViewById(R.id.listItemTextfieldETAnswer);
			holder.answerFRM = view.findViewById(R.id.listItemFrameETAnswer);
			holder.answerBTN = view.findViewById(R.id.listItemButtonETAnswer);
			holder.scannerBTN =  (ImageButton) view.findViewById(R.id.listItemButtonScanner);
			holder.answerETD.setTag(0);
			view.setTag(holder);
		}

		final QuestionTextViewHolder holder = (QuestionTextViewHolder) view.getTag();

		holder.setQuestion(question);

		// The question body becomes the title of the widget's dialog.
		holder.answerETD.setFieldTitle(holder.getQuestion().getBody());

		holder.answerETD.clearFocus();
		// Detached before setTextOverride so that loading the answer does not call back into the
		// listener.
		holder.answerETD.setOnTextChangeListener(null);

		Integer maxLength = holder.getQuestion().getMaxLength();
		if (maxLength != null) {
			holder.answerETD.setMaxLength(maxLength);
		}

		String answer = question.getAnswer();
		if (answer != null) {
			holder.answerETD.setTextOverride(answer);
		} else {
			holder.answerETD.setTextOverride("");
		}

		if (question.isDisabled()) {
			// A disabled question gets max length 0 and empty text, while its answer stays in the
			// question.
			holder.answerETD.setMaxLength(0);
			holder.answerETD.setTextOverride("");
			holder.answerETD.setEnabled(false);
		} else {
			holder.answerETD.setEnabled(!question.isReadOnly());
		}

		holder.answerETD.setOnTextChangeListener(onTextChangedListener);
		
		// The scanner button gets a new click listener on each bind. The listener reads the
		// holder's question at click time, so it follows the row through recycling.
		if(question.isScanner()) {
			holder.scannerBTN.setVisibility(View.VISIBLE);
			holder.scannerBTN.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					scanQrCodeListener.onScanQrCode(holder.getQuestion());
					setLastChangedQuestion(holder.getQuestion());
				}
			});
		} else {
			holder.scannerBTN.setVisibility(View.GONE);
		}
		
		// Uses the stored answer even when the field was emptied for a disabled question.
		preparePhoneDialerIfNeeded(holder, answer);

		return view;
	}
	
	/**
	 * Answers that look like phone numbers get a long click that dials them. The pattern takes an
	 * optional 00 or + with a 2 to 3 digit code, an optional space and an optional three-digit
	 * group, then two three-digit groups, each optionally preceded by a dash or space, e.g.
	 * 123-456-789 or +48 123 456 789. An enabled field carries the long click itself; otherwise a
	 * separate button is shown to carry it.
	 */
	private void preparePhoneDialerIfNeeded(QuestionTextViewHolder holder, final String phoneNo) {
		boolean dialerAvailable = phoneNo != null
				&& phoneNo.matches("^((00|\\+)[1-9]\\d{1,2})? ?(\\d{3})?[- ]?(\\d{3})[- ]?(\\d{3})$");
		if (dialerAvailable) {
			OnLongClickListener listener = preparePhoneDialerListener(phoneNo);
			if (holder.answerETD.isEnabled()) {
				holder.answerETD.setOnLongClickListener(listener);
				holder.answerBTN.setVisibility(View.GONE);
			}
			else {
				holder.answerBTN.setOnLongClickListener(listener);
				holder.answerBTN.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Non-matching answers drop the field's long click and hide the button, clearing
			// anything a recycled row may carry.
			holder.answerETD.setOnLongClickListener(null);
			holder.answerBTN.setVisibility(View.GONE);
		}
	}
	
	private OnLongClickListener preparePhoneDialerListener(final String phoneNo) {
		return new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// ACTION_CALL places the call directly instead of only opening the dialer.
				Intent call = new Intent(Intent.ACTION_CALL);
				call.setData(Uri.parse("tel:"+phoneNo));
				context.startActivity(call);
				return true;
			}
		};
	}

	protected View prepareViewQuestionDecimal(QuestionDecimal question, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_textfield, parent, false);

			QuestionDecimalViewHolder holder = new QuestionDecimalViewHolder();

			holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);
			holder.answerEET = (ExtendedEditText) view.findViewById(R.id.listItemTextfieldETAnswer);
			// The field is switched to numeric input once, when the view is inflated.
			holder.answerEET.setNumeric();
			holder.answerEET.setTag(0);

			view.setTag(holder);
		}

		QuestionDecimalViewHolder holder = (QuestionDecimalViewHolder) view.getTag();

		holder.setQuestion(question);

		holder.answerEET.setOnTextChangeListener(null);

		String answer = holder.getQuestion().getAnswer();
		if (answer == null) {
			answer = "";
		}

		holder.answerEET.setTextOverride(answer);

		if (question.isDisabled()) {
			// Disabled fields are emptied while their listener is detached, so the answer stays in
			// the question.
			holder.answerEET.setText("");
			holder.answerEET.setEnabled(false);
		} else {
			holder.answerEET.setEnabled(!question.isReadOnly());
		}

		holder.answerEET.setOnTextChangeListener(onDecimalNumberChangedListener);

		return view;
	}

	protected View prepareViewQuestionDictionary(QuestionDictionary question, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_spinner_sel_list, parent, false);
			QuestionDictionaryViewHolder holder = new QuestionDictionaryViewHolder();
			holder.bodyTV = (TextView) view.findViewById(R.id.listItemNumberTVQuestion);
			holder.answerS = (SearchableSpinner) view.findViewById(R.id.listItemSpinnerSelectionList);
			view.setTag(holder);
		}

		QuestionDictionaryViewHolder holder = (QuestionDictionaryViewHolder) view.getTag();

		holder.setQuestion(question);

		holder.answerS.setOnItemSelectedListener(null);

		// A new adapter is built on each bind from the question's dictionary. getPosById turns the
		// stored id into a spinner position.
		DictionaryAdapter dictionaryAdapter = new DictionaryAdapter(context, holder.getQuestion().getDictionary());
		holder.answerS.setAdapter(dictionaryAdapter);
		int selectedPos = dictionaryAdapter.getPosById(question.getAnswer());
		holder.answerS.setSelection(selectedPos);

		if (question.isDisabled()) {
			// Disabled questions show the first entry, set while the listener is detached.
			holder.answerS.setSelection(0);
			holder.answerS.setEnabled(false);
		} else {
			holder.answerS.setEnabled(!question.isReadOnly());
		}

		holder.answerS.setOnItemSelectedListener(onDictionaryChangedListener);

		return view;
	}

	protected View prepareViewQuestionDate(QuestionDate question, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_textfield_date, parent, false);

			QuestionDateViewHolder holder = new QuestionDateViewHolder();

			holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);
			holder.answerETD = (EditTextDate) view.findViewById(R.id.listItemTextfieldETAnswer);
			holder.answerETD.setTag(0);

			view.setTag(holder);
		}

		QuestionDateViewHolder holder = (QuestionDateViewHolder) view.getTag();

		holder.setQuestion(question);

		holder.answerETD.setFieldTitle(question.getBody());
		holder.answerETD.setOnTextChangeListener(null);
		// The date is loaded while no listener is attached, and focus is cleared from the recycled
		// field.
		holder.answerETD.setLocalDate(question.getAnswer());
		holder.answerETD.clearFocus();

		if (question.isDisabled()) {
			holder.answerETD.setTextOverride("");
			holder.answerETD.setEnabled(false);
		} else {
			holder.answerETD.setEnabled(!question.isReadOnly());
		}

		holder.answerETD.setOnTextChangeListener(onDateChangedListener);

		return view;
	}

	protected View prepareViewQuestionTime(QuestionTime question, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_textfield_time, parent, false);

			QuestionTimeViewHolder holder = new QuestionTimeViewHolder();

			holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);
			holder.answerETT = (EditTextTime) view.findViewById(R.id.listItemTextfieldETAnswer);
			holder.answerETT.setTag(0);

			view.setTag(holder);
		}

		QuestionTimeViewHolder holder = (QuestionTimeViewHolder) view.getTag();

		holder.setQuestion(question);

		holder.answerETT.setFieldTitle(question.getBody());
		holder.answerETT.setOnTextChangeListener(null);
		// The time is loaded while no listener is attached, and focus is cleared from the recycled
		// field.
		holder.answerETT.setLocalTime(question.getAnswer());
		holder.answerETT.clearFocus();

		if (question.isDisabled()) {
			holder.answerETT.setTextOverride("");
			holder.answerETT.setEnabled(false);
		} else {
			holder.answerETT.setEnabled(!question.isReadOnly());
		}

		holder.answerETT.setOnTextChangeListener(onTimeChangedListener);

		return view;
	}

	protected View prepareViewQuestionPhoto(QuestionPhoto question, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_photos, parent, false);

			QuestionPhotoViewHolder holder = new QuestionPhotoViewHolder();

			holder.bodyTV = (TextView) view.findViewById(R.id.listItemTVQuestion);
			holder.photoCountTv = (TextView) view.findViewById(R.id.photoCountTV);
			holder.editPhotosBtn = (Button) view.findViewById(R.id.editPhotosBtn);

			view.setTag(holder);
		}

		QuestionPhotoViewHolder holder = (QuestionPhotoViewHolder) view.getTag();

		holder.setQuestion(question);

		// Shows the photo count through a format string resource.
		holder.photoCountTv.setText(String.format(context.getResources().getString(R.string.question_photos_count),
                question.getPhotosCount()));

		if (question.isDisabled()) {
			holder.photoCountTv.setText("");
			holder.editPhotosBtn.setEnabled(false);
		} else {
			// Read-only questions still allow photo editing when getIdReport is not 0.
			holder.editPhotosBtn.setEnabled(!question.isReadOnly() || question.getIdReport() != 0);
		}

		holder.editPhotosBtn.setOnClickListener(onEditPhotosListener);

		return view;
	}

	public void setQuestionPhotosRequestListener(QuestionPhotosRequestListener listener) {
		this.questionPhotosRequestListener = listener;
	}

	public void setItemGroupLongClickListener(ItemGroupLongClickListener listener) {
		this.itemGroupLongClickListener = listener;
	}
	
	public void setOnScanQrCodeListener(ScanQrCodeListener listener) {
		this.scanQrCodeListener = listener;
	}

	/**
	 * Wraps the single item group id in a list and hands it to the list form.
	 */
	public void checkProductAvailabilityById(final int itemGroupId, final int questionId) {
		List<Integer> itemGroupIds = new ArrayList<Integer>();
		itemGroupIds.add(itemGroupId);
		checkProductAvailabilityById(itemGroupIds, questionId);
	}
	
	/**
	 * For each item group id, every enabled, writable boolean question with questionId in that
	 * group is answered true; null ids are skipped. The list is redrawn once, and only if at least
	 * one answer was set.
	 */
	public void checkProductAvailabilityById(final List<Integer> itemGroupIds, final int questionId) {
		boolean notify = false;
		if (itemGroupIds != null) {
			for (Integer itemId : itemGroupIds) {
				if (itemId == null)
					continue;
				for (ItemGroup itemGroup : getItemGroupElements()) {
					if (itemId == itemGroup.getItemId()) {
						List<Question> questions = itemGroup.getQuestions();
						for (Question q : questions) {
							if (q.getQuestionType() == 1) {
								if (q instanceof QuestionBoolean) {
									QuestionBoolean qb = (QuestionBoolean) q;
									if (qb.getId() == questionId && !qb.isDisabled() && !qb.isReadOnly()) {
										qb.setAnswer(true);
										notify = true;
									}
								}
							}
						}
					}
				}
			}
		}

		if (notify) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns an empty list when there is no form, so callers can iterate without a null check.
	 */
	private List<ItemGroup> getItemGroupElements() {
		if(form != null) {
			return form.getItemGroupElements();
		}
		return new ArrayList<ItemGroup>();
	}
	
	/**
	 * Finds each other question that depends on this one: same top id, and either both without an
	 * item id or both with equal item ids. It sets that dependent's disabled state from this
	 * question's answer, recurses on the dependent so chains of dependents follow, and rebinds the
	 * visible rows.
	 */
	private void checkTopAnswerDependancyForParent(Question question) {
		for(Element el : currentFormElements) {
    		if(el.getType() != Element.TYPE_QUESTION) continue;
    		Question q = (Question) el;
    		if(q.getId() == question.getId()) continue;
    		if(q.getDependantTopId() == null) continue;
    		if(q.getAnswerTopId() == null) continue;
    		//check if question depends on this question
    		//if so, check depending answer and adjust dependant question visibility
    		if(q.getDependantTopId() == question.getId() && (q.getItemId()==null && question.getItemId()==null)
    				|| (q.getDependantTopId() == question.getId() && (q.getItemId() != null && question.getItemId() != null && q.getItemId().intValue()==question.getItemId().intValue()))) {
    			// Boolean top question: no answer, or a disabled top, disables the dependent. An
    			// answer of true enables dependents with answerTopId 1, and false enables those
    			// with answerTopId 2; every other combination disables. Example: answer false with
    			// answerTopId 1 gives disabled.
    			if(question.getQuestionType() == 1) {
    				QuestionBoolean topQuestion = (QuestionBoolean) question;
    				Boolean result = topQuestion.getAnswer();
    				if(result == null || question.isDisabled()) {
    					q.setDisabled(true);
    				} else {
    					if(result == true && q.getAnswerTopId() == 1) {
    						q.setDisabled(false);
    					}
    					else if(result == true || q.getAnswerTopId() != 2) {
    						q.setDisabled(true);
    					} else {
    						q.setDisabled(false);
    					}
    				}
    				// The recursion lets a newly disabled dependent disable its own dependents in
    				// turn.
    				checkTopAnswerDependancyForParent(q);
    				refreshVisibleElements(question);
    			}
    			// Dictionary top question: the dependent is enabled only when the selected id
    			// equals its answerTopId. For example, answer 4 enables a dependent with
    			// answerTopId 4 and disables one with answerTopId 5.
    			if(question.getQuestionType() == 4) {
    				QuestionDictionary topQuestion = (QuestionDictionary) question;
    				Integer answer = topQuestion.getAnswer();
    				if(answer == null || question.isDisabled()) {
    					q.setDisabled(true);
    				} else {
    					Integer result = answer;
    					if(result.intValue() == q.getAnswerTopId().intValue()) {
    						q.setDisabled(false);
    					} else {
    						q.setDisabled(true);
    					}
    				}
    				checkTopAnswerDependancyForParent(q);
    				refreshVisibleElements(question);
    			}
    			
    		}
    	}
	}

	/**
	 * Returning type 2 keeps header rows out of the question-only paths in refreshVisibleElements
	 * and refreshValidationHighlight.
	 */
	protected static class HeaderViewHolder extends ViewHolder {
		public TextView bodyTV;
		public Header header;

		@Override
		public int getType() {
			return 2;
		}
	}

	/**
	 * The generic base holds the bound question and bodyTV; each subclass adds the answer widgets
	 * for its row layout.
	 */
	protected static class QuestionBooleanViewHolder extends ViewHolderQuestion<QuestionBoolean> {

		RadioGroup answerRG;
		RadioButton yesBtn;
		RadioButton noBtn;
	}

	protected static class QuestionIntegerViewHolder extends ViewHolderQuestion<QuestionInteger> {

		com.lorrorio.ui.NumberPicker answerNP;
	}

	protected static class QuestionTextViewHolder extends ViewHolderQuestion<QuestionText> {

		/**
		 * answerBTN carries the dialing long click when the text field is not enabled.
		 */
		View answerBTN;
		EditTextWithDialog answerETD;
		ImageButton scannerBTN;
		View answerFRM;
	}

	protected static class QuestionDecimalViewHolder extends ViewHolderQuestion<QuestionDecimal> {

		ExtendedEditText answerEET;
	}

	protected static class QuestionDictionaryViewHolder extends ViewHolderQuestion<QuestionDictionary> {
		SearchableSpinner answerS;
	}

	protected static class QuestionDateViewHolder extends ViewHolderQuestion<QuestionDate> {
		EditTextDate answerETD;
	}

	protected static class QuestionTimeViewHolder extends ViewHolderQuestion<QuestionTime> {
		EditTextTime answerETT;
	}

	protected static class QuestionPhotoViewHolder extends ViewHolderQuestion<QuestionPhoto> {
		Button editPhotosBtn;
		TextView photoCountTv;
	}

	/**
	 * Called from the photo row's edit button and from addPhotoToFirstQuestion.
	 */
	public static interface QuestionPhotosRequestListener {
		void onRequestPhotosEdit(QuestionPhoto questionPhoto);
	}

	/**
	 * Called from the scanner button of text questions whose isScanner is true; it must be set
	 * before such a row's button is tapped.
	 */
	public static interface ScanQrCodeListener {
		void onScanQrCode(Question question);
	}
	
}
