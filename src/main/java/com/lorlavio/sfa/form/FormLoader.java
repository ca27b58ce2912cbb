/*
 * Builds in-memory Form objects for a visit from the local database: loadFormFromDb picks one of
 * six loaders by a numeric form kind, and each loader reads a cursor of groups or items, turns
 * question rows into typed Question objects through createQuestions and attaches them to the form.
 * Afterwards, photo answers are refilled from stored photo ids. The constructor must run first,
 * because it fixes the project, localization, report id, read-only flag and needUpdate that every
 * loader reads. needUpdate equal to 1 merges rows for the current report over the initial
 * questions; any other value tries answers saved under report 0 before falling back to initial
 * ones. Five of the six loaders throw NoDataException when their source cursor has no rows.
 */
package com.lorlavio.sfa.form;

import android.database.Cursor;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class FormLoader {

	/**
	 * Loads the project from App, and the localization and visit report from db. A missing project
	 * is fatal unless idProj is -1. needUpdate is copied from the report when one exists and
	 * otherwise stays 0, which sends the loaders down their report-0 branches.
	 */
	public FormLoader(int idProj, int idLoc, boolean readOnly, int idRep) {
		idReport = idRep;
		idProject = idProj;
		idLocalization = idLoc;
		this.readOnly = readOnly;
		project = App.getProject(idProj);
		if (project == null && idProj != -1) throw new RuntimeException("project == null");
		localization = db.getLocalization(idProj, idLoc);
		VisitReport report = db.getVisitReport(idProj, idLoc, idReport);
		if (report != null) needUpdate = report.need_update;
	}
	
	/**
	 * Maps questionType 1 to 6 onto a loader: questionnaire, localization questions, products,
	 * gratis, POS or closed shop; any other value throws RuntimeException. The same number is
	 * later passed as formPurpose when photo collection names are built.
	 */
	public Form loadFormFromDb(int questionType) throws NoDataException {
		Form form;
		switch (questionType) {
				case 1: // questionnaire
					form = loadQuestionaireFromDb();
					break;
				case 2: // localization questions
					form = loadLocalizationQuestionsFromDb();
					break;
				case 3: // products
					form = loadProductsFromDb();
					break;
				case 4: // gratis
					form = loadGratisFromDb();
					break;
				case 5: // POS
					form = loadPosFromDb();
					break;
				case 6: // closed shop
					form = loadClosedLocQuestionsFromDb();
					break;
				default: throw new RuntimeException("incorrect form data type");
		}
		// Runs after the loader has built the form, filling each photo question's answer with the
		// ids of its stored photos.
		reloadPhotoQuestionsFromDb(form, questionType);
		return form;
	}
	
	/**
	 * Builds a grouped form from the questionnaire group list (kind 4). Groups whose number column
	 * is not positive, or that end up with no question rows, are left out, and every question kept
	 * is stamped with the current report id.
	 */
	protected Form loadQuestionaireFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		Integer _idReport = null;
		List<Question> questions;
		// The report id filters the group query only when needUpdate is positive; otherwise null
		// is passed.
		if (needUpdate > 0) _idReport = idReport;
		c = db.getQuestionsGroups(project, localization, (byte) 4, _idReport);
		int idIndex = c.getColumnIndex("id_group"), 
			nameIndex = c.getColumnIndex("name_group"), 
			numberIndex = c.getColumnIndex("number");
		// An empty group list means there is nothing to show, so the cursor is closed before
		// throwing.
		if (!c.moveToFirst()) {
			c.close();
			throw new NoDataException();
		}		
		do {
			int id = c.getInt(idIndex);
			String name = c.getString(nameIndex);
			int number =  c.getInt(numberIndex);
			if (number > 0) {
				Group group = new Group(name);
				// With needUpdate 1, both the answered rows for this report and the initial rows
				// are built, then merged by question id below.
				if (needUpdate == 1) {
					Cursor initialQuestions;
					Cursor answeredQuestions;
					answeredQuestions = db.getGeneralQuestionsWithAnswers(project.id, localization.id, id, idReport);
					List<Question> answered = createQuestions(answeredQuestions, true);
					answeredQuestions.close();
					initialQuestions = db.getQuestionsWithInitialAnswersGroup(project, localization, id, (byte) 4, idReport);
					questions = createQuestions(initialQuestions, false);
					initialQuestions.close();
					// continue inside a do-while jumps to the moveToNext() condition, so the group
					// cursor still advances.
					if (answered.size() == 0 && questions.size() == 0) continue;
					// an answered question replaces its initial version
					for (int i = 0; i < questions.size(); i++) {
						for (Question a : answered) {
							if (a.getId() == questions.get(i).getId()) {
								questions.set(i, a);
								break;
							}
						}
					}
				} else {
					// Otherwise answers saved under report 0 are used, and only when none exist
					// does it fall back to initial rows; thereAreAnswers false then lets
					// createQuestions apply default values.
					boolean thereAreAnswers = true;
					Cursor qc;
					qc = db.getGeneralQuestionsWithAnswers(project.id, localization.id, id, 0);
					if (qc.getCount() <= 0) {
						thereAreAnswers = false;
						qc.close();
						qc = db.getQuestionsWithInitialAnswersGroup(project, localization, id, (byte) 4, 0);
					}
					// Still empty after the fallback means the group is skipped rather than added
					// empty.
					if (qc.getCount() <= 0) {
						qc.close();
						continue;
					} 
					questions = createQuestions(qc, thereAreAnswers);
					qc.close();
				}

				for (Question question : questions) {
					question.setId_report(idReport);
					group.addQuestion(question);
				}
				form.addGroup(group);
			}
			
		} while (c.moveToNext());
		c.close();
		return form;
	}

	/**
	 * Flat form of localization questions (kind 5): answered rows for this report are tried first,
	 * then initial rows if there are none.
	 */
	protected Form loadLocalizationQuestionsFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		c = db.getLocalizationQuestionsWithAnswers(idProject, idLocalization, false, idReport);
		List<Question> questions;
		int count = c.getCount();
		boolean thereAreAnswers = true;
		if (count <= 0) {
			c.close();
			thereAreAnswers = false;
			c = db.getQuestionsWithInitialAnswers(project, localization, (byte) 5, idReport);
			// With needUpdate 0, the initial rows are queried again under report 0, and that
			// cursor replaces the one obtained with the report id.
			if (needUpdate == 0) {
				c = db.getQuestionsWithInitialAnswers(project, localization, (byte) 5, 0);
			}
			count = c.getCount();
		}
		// Throws only when both the answered query and the initial query return no rows.
		if (count <= 0) {
			c.close();
			throw new NoDataException();
		}
		questions = createQuestions(c, thereAreAnswers);
		c.close();
		for (Question question : questions) {
			form.addQuestion(question);
		}		
		return form;
	}

	/**
	 * Builds one ItemGroup per product row, carrying name, EAN, marked flag, trademark and
	 * category. When product questions are enabled, each group gets its questions, and the first
	 * question with id -4 is taken out as the group's header question. Items that have no question
	 * rows at all are skipped.
	 */
	protected Form loadProductsFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		Cursor qc;
		String name, ean, category, trademark;
		int idItem;
		boolean marked;
		// Network projects whose localization has a non-zero network id pass that id as a filter;
		// all other cases pass null.
		if (project.options.networkProject && localization.id_network != 0) {
			c = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, localization.id_network, null, idReport);
		} else {
			c = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, null, null, idReport);	
		}	
		// needUpdate 0 repeats the same query with report 0, and that cursor is the one read
		// below.
		if (needUpdate == 0) {
			if (project.options.networkProject && localization.id_network != 0) {
				c = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, localization.id_network, null, 0);
			} else {
				c = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, null, null, 0);	
			}	
		}
		if (c.getCount() <= 0) {
			c.close();
			throw new NoDataException();
		}
		boolean thereAreAnswers = true;		
		int idIndex = c.getColumnIndex("_id"), 
			nameIndex = c.getColumnIndex("name"),
			eanIndex = c.getColumnIndex("ean"), 
			markedIndex = c.getColumnIndex("is_marked"), 
			trademarkIndex = c.getColumnIndex("trademark"),
			categoryIndex = c.getColumnIndex("category");
		if (!c.moveToFirst()) {
			c.close();
			return form;
		}
		do {
			idItem = c.getInt(idIndex);
			name = c.getString(nameIndex);
			ean = c.getString(eanIndex);
			// is_marked is an integer column; any positive value counts as marked.
			marked = c.getInt(markedIndex) > 0;
			trademark = c.getString(trademarkIndex);
			category = c.getString(categoryIndex);
			ItemGroup itemGroup = new ItemGroup(idItem, name);
			itemGroup.setEan(ean);
			itemGroup.setMarked(marked);
			itemGroup.setNameHtml(prepareBodyHtml(name,ean));
			itemGroup.setTrademark(trademark);
			itemGroup.setCategory(category);
			
			if (project.options.products.hasQuestions) {
				List<Question> questions;
				boolean headerQuestionSet = false;
				// needUpdate 1: this item's answers for the report are merged by id over the
				// initial product questions (kind 1).
				if (needUpdate == 1) {
					qc = db.getProductQuestionsWithAnswers(idProject, idLocalization, idItem, idReport);
					List<Question> answered = createQuestions(qc, true);
					qc.close();
					qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 1, idReport);
					questions = createQuestions(qc, false);
					qc.close();

					// continue here also skips form.addItemGroup, so the item is left out of the
					// form.
					if (answered.size() == 0 && questions.size() == 0) continue;
					for (Question q : questions) {
						// an answered question replaces its initial version
						for (Question a : answered) {
							if (a.getId() == q.getId()) {
								// Reassigning the loop variable swaps the question only for the
								// rest of this iteration; the questions list keeps the initial
								// object, but the group receives the answered one.
								q = a;
								break;
							}
						}
						q.setId_report(idReport);
						// Only the first question with id -4 becomes the header; later ones with
						// the same id are added as ordinary questions.
						if (!headerQuestionSet && q.getId() == -4) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}
				} else {
					// Report-0 path: the item's saved answers are used, or else the initial
					// product questions with defaults.
					thereAreAnswers = true;
					qc = db.getProductQuestionsWithAnswers(idProject, idLocalization, idItem, 0);
					int count = qc.getCount();
					if (count <= 0) {
						qc.close();
						qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 1, 0);
						count = qc.getCount();
						thereAreAnswers = false;
					} 
					if (count <= 0) {
						qc.close();
						// No rows from either query skips the item entirely.
						continue;
					}
					questions = createQuestions(qc, thereAreAnswers);
					qc.close();
					for (Question q : questions) {
						q.setId_report(idReport);
						if (!headerQuestionSet && q.getId() == -4) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}					
				}
			}//вопросы
			form.addItemGroup(itemGroup);
		} while (c.moveToNext());
		c.close();	
		return form;	
	}

	/**
	 * Wraps the name in bold and appends the EAN after a separator only when the EAN is non-blank.
	 * For name Milk and ean 590123 the result is <b>Milk</b> | 590123; with a null or
	 * whitespace-only ean it is just <b>Milk</b>.
	 */
	protected String prepareBodyHtml(String name, String ean) {
		String html = "<b>" + name + "</b>";
		if (ean != null && !ean.trim().equals("")) html += " | " + ean;
		return html;
	}

	/**
	 * Same flow as loadProductsFromDb, but for gratis items (question kind 2) and without EAN or
	 * product fields. The header question has id -5, and its answer range is capped by the
	 * quantity still available.
	 */
	protected Form loadGratisFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		Cursor qc;
		String name;
		int idItem;
		c = db.getGratisList(project, localization, idReport);
		// As with products, needUpdate 0 replaces the report-specific list with the report-0 one.
		if (needUpdate == 0) c = db.getGratisList(project, localization, 0);
		if (c.getCount() <= 0) {
			c.close();
			throw new NoDataException();
		}
		boolean thereAreAnswers = true;		
		int idIndex = c.getColumnIndex("_id"), 
			nameIndex = c.getColumnIndex("name");
		if (!c.moveToFirst()) {
			c.close();
			return form;
		}
		do {
			idItem = c.getInt(idIndex);
			name = c.getString(nameIndex);
			ItemGroup itemGroup = new ItemGroup(idItem, name);
			itemGroup.setNameHtml(prepareBodyHtml(name,null));
			
			if (project.options.gratis.hasQuestions) {
				List<Question> questions;
				boolean headerQuestionSet = false;
				if (needUpdate == 1) {
					qc = db.getGratisQuestionsWithAnswers(idProject, idLocalization, idItem, idReport);//пересмотренный вопрос
					List<Question> answered = createQuestions(qc, true);
					qc.close();
					qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 2, idReport);//из кастонной анкеты
					questions = createQuestions(qc, false);
					qc.close();
					
					if (answered.size() == 0 && questions.size() == 0) continue;
					for (Question q : questions) {
						// an answered question replaces its initial version
						for (Question a : answered) {
							if (a.getId() == q.getId()) {
								q = a;
								break;
							}
						}
						q.setId_report(idReport);
						// The quantity already in the answer is added to what
						// getGratisAvailableQty returns, and a negative sum is clamped to 0.
						// Example: available 3 and answer 2 give range 0..5; available -4 and
						// answer 1 give -3, which is clamped to 0, so the question becomes
						// read-only.
						if (q.getId() == -5) {
							// The cast requires the row with id -5 to have been built as an
							// integer question (type 3).
							QuestionInteger actualAvailQtyQuestion = (QuestionInteger)q;
							int max = 0;
							if (actualAvailQtyQuestion.getAnswer() != null) max = actualAvailQtyQuestion.getAnswer();
							int upper = db.getGratisAvailableQty(idProject, idItem);
							upper += max;
							if (upper < 0) upper = 0;
							actualAvailQtyQuestion.setConstraints(0, upper);
							if (upper == 0) actualAvailQtyQuestion.setReadOnly(true);
						}	
						// The header is set after the range is applied, so the header question
						// carries the adjusted constraints.
						if (!headerQuestionSet && q.getId() == -5) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}
				} else {
					thereAreAnswers = true;
					// Report-0 path with the same fallback to initial gratis questions as for
					// products.
					qc = db.getGratisQuestionsWithAnswers(idProject, idLocalization, idItem, 0);
					int count = qc.getCount();
					if (count <= 0) {
						qc.close();
						qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 2, 0);
						count = qc.getCount();
						thereAreAnswers = false;
					}
					if (count <= 0) {
						qc.close();
						continue;
					}
					questions = createQuestions(qc, thereAreAnswers);
					qc.close();
					for (Question q : questions) {
						q.setId_report(idReport);
						// Same range rule as in the needUpdate 1 branch.
						if (q.getId() == -5) {
							QuestionInteger actualAvailQtyQuestion = (QuestionInteger)q;
							int max = 0;
							if (actualAvailQtyQuestion.getAnswer() != null) max = actualAvailQtyQuestion.getAnswer();
							int upper = db.getGratisAvailableQty(idProject, idItem);
							upper += max;
							if (upper < 0) upper = 0;
							actualAvailQtyQuestion.setConstraints(0, upper);
							if (upper == 0) actualAvailQtyQuestion.setReadOnly(true);
						}	
						if (!headerQuestionSet && q.getId() == -5) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}				
				}
			}//вопросы
			form.addItemGroup(itemGroup);
		} while (c.moveToNext());
		c.close();	
		return form;	
	}	
	
	/**
	 * Mirrors the gratis loader for POS items, with question kind 3, header id -6 and availability
	 * taken from getPosAvailableQty.
	 */
	protected Form loadPosFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		Cursor qc;
		String name;
		int idItem;
		c = db.getPosList(project, localization, idReport);
		if (needUpdate == 0) c = db.getPosList(project, localization, 0);
		if (c.getCount() <= 0) {
			c.close();
			throw new NoDataException();
		}
		boolean thereAreAnswers = true;		
		int idIndex = c.getColumnIndex("_id"), 
			nameIndex = c.getColumnIndex("name");
		if (!c.moveToFirst()) {
			c.close();
			return form;
		}
		do {
			idItem = c.getInt(idIndex);
			name = c.getString(nameIndex);
			ItemGroup itemGroup = new ItemGroup(idItem, name);
			itemGroup.setNameHtml(prepareBodyHtml(name,null));
			
			if (project.options.pos.hasQuestions) {
				List<Question> questions;
				boolean headerQuestionSet = false;
				
				if (needUpdate == 1) {
					qc = db.getPosQuestionsWithAnswers(idProject, idLocalization, idItem, idReport);//пересмотренный вопрос
					List<Question> answered = createQuestions(qc, true);
					qc.close();
					qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 3, idReport);//из кастонной анкеты
					questions = createQuestions(qc, false);
					qc.close();
					if (answered.size() == 0 && questions.size() == 0) continue;
					for (Question q : questions) {
						// an answered question replaces its initial version
						for (Question a : answered) {
							if (a.getId() == q.getId()) {
								q = a;
								break;
							}
						}
						q.setId_report(idReport);
						// Range example: available 0 and no answer give upper 0, so the field is
						// limited to 0 and made read-only.
						if (q.getId() == -6) {
							QuestionInteger actualAvailQtyQuestion = (QuestionInteger)q;
							int max = 0;
							if (actualAvailQtyQuestion.getAnswer() != null) max = actualAvailQtyQuestion.getAnswer();
							int upper = db.getPosAvailableQty(idProject, idItem);
							upper += max;
							if (upper < 0) upper = 0;
							actualAvailQtyQuestion.setConstraints(0, upper);
							if (upper == 0) actualAvailQtyQuestion.setReadOnly(true);
						}	
						if (!headerQuestionSet && q.getId() == -6) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}
				} else {
					thereAreAnswers = true;
					// Report-0 path with the same fallback to initial POS questions.
					qc = db.getPosQuestionsWithAnswers(idProject, idLocalization, idItem, 0);
					int count = qc.getCount();
					if (count <= 0) {
						qc.close();
						qc = db.getQuestionsWithInitialAnswers(project, localization, (byte) 3, 0);
						count = qc.getCount();
						thereAreAnswers = false;
					}
					if (count <= 0) {
						qc.close();
						continue;
					}
					questions = createQuestions(qc, thereAreAnswers);
					qc.close();
					for (Question q : questions) {
						q.setId_report(idReport);
						if (q.getId() == -6) {
							QuestionInteger actualAvailQtyQuestion = (QuestionInteger)q;
							int max = 0;
							if (actualAvailQtyQuestion.getAnswer() != null) max = actualAvailQtyQuestion.getAnswer();
							int upper = db.getPosAvailableQty(idProject, idItem);
							upper += max;
							if (upper < 0) upper = 0;
							actualAvailQtyQuestion.setConstraints(0, upper);
							if (upper == 0) actualAvailQtyQuestion.setReadOnly(true);
						}	
						if (!headerQuestionSet && q.getId() == -6) {
							itemGroup.setHeaderQuestion(q);
							headerQuestionSet = true;
							continue;
						}
						itemGroup.addQuestion(q);
					}				
				}
			}//вопросы
			form.addItemGroup(itemGroup);
		} while (c.moveToNext());
		c.close();	
		return form;	
	}	

	/**
	 * Builds a flat form from the closed-shop questions. db supplies both the id of the
	 * closed-shop question and whether answers exist; that question is cast to QuestionBoolean,
	 * and an unanswered one defaults to false. This loader never throws NoDataException, so an
	 * empty cursor yields an empty form.
	 */
	protected Form loadClosedLocQuestionsFromDb() throws NoDataException {
		Form form = new Form();
		Cursor c;
		List<Question> questions;
		c = db.getClosedShopQuestions(idProject, idLocalization);
		DBAdapter.ClosedShopQuestionInfo info = db.getClosedShopQuestionId(idProject, idLocalization);
		questions = createQuestions(c, info.thereAreAnswers);
		c.close();
		for (Question question : questions) {
			if (question.getId() == info.idClosedShopQuestion) {
				QuestionBoolean bool = (QuestionBoolean)question;
				if (bool.getAnswer() == null) bool.setAnswer(false);
			}
			form.addQuestion(question);
		}
		return form;
	}

	/**
	 * Walks every element of the flattened form and keeps question elements whose
	 * getQuestionType() is 6. Each is cast to QuestionPhoto, and its answer is replaced by photo
	 * ids loaded for a collection name built from question id, item id and formPurpose. The method
	 * only reads the form and the database, so calling it again refreshes the answers.
	 */
	public void reloadPhotoQuestionsFromDb(Form form, int formPurpose) {
		List<Element> elements = form.getFlattenedElements(null);
		for (Element element : elements) {
			// only question elements
			if (element.getType() != Element.TYPE_QUESTION) continue;
			Question question = (Question)element;
			// only photo questions
			if (question.getQuestionType() != 6) continue;
			QuestionPhoto pq = (QuestionPhoto)question;
			String collectionName = QuestionPhotoHelper.generateCollectionName(pq.getId(), 
					pq.getItemId(), formPurpose);
			int [] photos = loadPhotosFromDb(collectionName);
			pq.setAnswer(photos);
		}
	}
	
	/**
	 * Turns each row of c into a typed Question, in cursor order. Column indices are looked up
	 * once, and the row's type column selects the class; a type outside 1, 2, 3, 4, 6, 7, 8, 9 or
	 * 10 throws RuntimeException. An empty cursor gives an empty list.
	 */
	protected List <Question> createQuestions(Cursor c, boolean thereAreAnswers) {
		List<Question> ret = new ArrayList<Question>();
		int nameIndex = c.getColumnIndex("name"),
			id_questionIndex = c.getColumnIndex("_id"),
			typeIndex = c.getColumnIndex("type"),
			initialTextAnswerIndex = c.getColumnIndex("answer_text"),
			initialTextAnswerMultIndex = c.getColumnIndex("answer_num"),
			topQuestionIndex = c.getColumnIndex("top_question_id"),
			topAnswerIndex = c.getColumnIndex("top_answer_id"),
			questionForIndex = c.getColumnIndex("question_for"),
			
			minLengthIndex = c.getColumnIndex("min_length"),
			maxLengthIndex = c.getColumnIndex("max_length"),
			
			defValueIndex = c.getColumnIndex("default_value_num"),
			defValueTextIndex = c.getColumnIndex("default_value_text"),
			markedIndex = c.getColumnIndex("marked"),
			requiredIndex = c.getColumnIndex("required"),
			copyIndex = c.getColumnIndex("copy_answer"),
			readOnlyIndex = c.getColumnIndex("read_only"),
			minIndex = c.getColumnIndex("min"),
			maxIndex = c.getColumnIndex("max"),
			scannerIndex = c.getColumnIndex("scanner"),
			printIndex = c.getColumnIndex("print");
		if (!c.moveToFirst()) return ret;
		do {
			String name;
			name = c.getString(nameIndex);
			int id;
			id = c.getInt(id_questionIndex);
			byte type;
			type = (byte)c.getShort(typeIndex);
			Integer top_question_id = c.isNull(topQuestionIndex) ? null : c.getInt(topQuestionIndex);
			Integer top_answer_id = c.isNull(topAnswerIndex) ? null : c.getInt(topAnswerIndex);
			int questionFor = c.getInt(questionForIndex);
			
			int minLength = c.getInt(minLengthIndex);
			int maxLength = c.getInt(maxLengthIndex);
			
			boolean marked = c.getShort(markedIndex) > 0;
			boolean required = c.getShort(requiredIndex) > 0;
			boolean copyAnswer = c.getShort(copyIndex) > 0;
			boolean readOnly = c.getShort(readOnlyIndex) > 0;
			
			int min = c.getInt(minIndex);
			int max = c.getInt(maxIndex);
			// scanner and print may be NULL, which reads as false.
			boolean scanner = c.isNull(scannerIndex) ? false : c.getShort(scannerIndex) > 0;
			boolean print = c.isNull(printIndex) ? false : c.getShort(printIndex) > 0;
			
			Question q = null;
			String initialTextAnswer = c.getString(initialTextAnswerIndex), 
				   defaultValueText = c.getString(defValueTextIndex);
			Integer initialMultAnswer = c.isNull(initialTextAnswerMultIndex) ? null : c.getInt(initialTextAnswerMultIndex);
			int defaultValue = c.getInt(defValueIndex);
			// When the rows hold no saved answers and copy_answer is off, defaults replace the
			// stored values; e.g. default_value_num 5 becomes the starting answer of an integer
			// question. With copy_answer on, answer_text and answer_num are kept even from initial
			// rows.
			if (!thereAreAnswers && !copyAnswer) {
				initialMultAnswer = defaultValue;
				initialTextAnswer = defaultValueText;
			}
			if (type == 2 || type == 6) { // text
				QuestionText qt = new QuestionText(id, name);
				// Lengths of 0 or less mean no limit and are passed as null.
				qt.setConstraints(minLength > 0 ? minLength : null, maxLength > 0 ? maxLength : null);
			    qt.setAnswer(initialTextAnswer);	
			    qt.setInitialAnswer(initialTextAnswer);
				q = qt;
			} else if (type == 7) { // decimal
				QuestionDecimal qd = new QuestionDecimal(id, name, null, null);
				qd.setAnswer(initialTextAnswer);	
				qd.setInitialAnswer(initialTextAnswer);
				// Only positive min and max become bounds; 0 or a negative value leaves that side
				// unbounded.
				qd.setConstraints(min > 0 ? new BigDecimal(min) : null, max > 0 ? new BigDecimal(max) : null);
				qd.setLengthConstraints(minLength > 0 ? minLength : null, maxLength > 0 ? maxLength : null);
				q = qd;
			} else if (type == 9) { // time
				LocalTime time = null;
				QuestionTime qt = new QuestionTime(id, name);
				// Parsed as an ISO string by Joda; a blank or unparsable value leaves the answer
				// null instead of failing the whole form.
				if (initialTextAnswer != null && !initialTextAnswer.equals("")) {
					try {
						time = new LocalTime(initialTextAnswer);
					} catch (IllegalArgumentException e) {
						time = null;
					}
				}
				qt.setAnswer(time);
				qt.setInitialAnswer(time);
				q = qt;
			} else if (type == 8) { // date
				LocalDate date = null;
				QuestionDate qd = new QuestionDate(id, name);
				if (initialTextAnswer != null && !initialTextAnswer.equals("")) {
					try {
						date = new LocalDate(initialTextAnswer);
					} catch (IllegalArgumentException e) {
						date = null;
					}
				}
				qd.setAnswer(date);
				qd.setInitialAnswer(date);
				q = qd;	
			} else if (type == 3) { // integer
				// A stored 0 means unbounded.
				Integer minInt = min == 0 ? null : min,
						maxInt = max == 0 ? null : max;
				QuestionInteger qi = new QuestionInteger(id, name, minInt, maxInt);
				// Negative stored values are treated as no answer.
				if (initialMultAnswer == null || initialMultAnswer < 0) initialMultAnswer = null;
				qi.setAnswer(initialMultAnswer);	
				qi.setInitialAnswer(initialMultAnswer);
				q = qi;
			} else if (type == 1) { // boolean: 1 = yes, 2 = no
				Boolean boolAnswer = null;
				QuestionBoolean qb = new QuestionBoolean(id, name);
				// Any other value, including null, leaves the answer unset.
				if (initialMultAnswer != null && initialMultAnswer == 1) {
					boolAnswer = true;
				} else if (initialMultAnswer != null && initialMultAnswer == 2) {
					boolAnswer = false;
				}
				qb.setAnswer(boolAnswer);	
				qb.setInitialAnswer(boolAnswer);
				q = qb;
			} else if (type == 4) { // dictionary
				AnswerDictionary dic = new AnswerDictionary();
				Cursor co;
				// Options are read with a separate query per question; the new cursor starts
				// before its first row, so the while loop visits each option once.
				co = db.getQuestionOptions(project.id, id);
				int indexName = co.getColumnIndex("name"), 
					indexId = co.getColumnIndex("_id");
				while (co.moveToNext()) {
					String setName = co.getString(indexName);
					int setId = co.getInt(indexId);
					dic.addItem(setId, setName);
				}
				co.close();
				QuestionDictionary qd = new QuestionDictionary(id, name, dic);
				// Ids of 0 or below mean nothing is selected.
				if (initialMultAnswer == null || initialMultAnswer <= 0) initialMultAnswer = null;
				qd.setAnswer(initialMultAnswer);
				qd.setInitialAnswer(initialMultAnswer);
				q = qd;
			} else if (type == 10) { // photo
				QuestionPhoto qp = new QuestionPhoto(id, name);
				qp.setConstraints((min > 0 ? min : null), (max > 0 ? max : null));
				// A positive minimum photo count makes the question required.
				if (min > 0) required = true;
				
				// For dynamic photo questions, the count comes from an earlier row. Only questions
				// already in ret are searched, so the controlling question must come before the
				// photo question in the cursor, have getQuestionType() 5 and have an id equal to
				// top_question_id. Its answer sets both min and max; e.g. answer 3 requires
				// exactly 3 photos.
				if (qp.isDynamic) {
					Question integerQuestion = null;
					boolean found = false;
					for (Question dq : ret) {
						// integer question that sets the number of photos
						if (top_question_id != null && dq.getQuestionType() == 5 && 
								dq.getId() == top_question_id) {
							integerQuestion = dq;
							found = true;
							break;
						}
						
					}
					if (found) {//находим заданное кол-во фото для формы
						QuestionInteger dq = (QuestionInteger)integerQuestion;
						if (dq.getAnswer() != null) {
							int max1 = dq.getAnswer();
							qp.setConstraints(max1, max1);
							required = true;
						}
					}
				}
				q = qp;
			} else {
				throw new RuntimeException("Not supported");
			}
			
			q.setRequired(required);
			q.setIdTopQuestion(top_question_id);
			q.setIdTopAnswer(top_answer_id);
			// The loader-wide flag can only make a question read-only; it never clears the row's
			// own flag.
			q.setReadOnly(readOnly || this.readOnly);
			q.setMarked(marked);
			q.setScanner(scanner);
			q.setPrint(print);
			// With no localization loaded, 0 is stored as the location id.
			q.setIdLocation(localization != null ? localization.id : 0);
			q.setQuestionFor(questionFor);
			ret.add(q);
		} while (c.moveToNext());
		
		return ret;
	}
	
	/**
	 * Returns the _id values of photos in the named collection for this project, localization and
	 * report, in cursor order and sized by getCount(); an empty collection gives an empty array.
	 */
	protected int[] loadPhotosFromDb(String collectionName) {
		Cursor cursor = db.getPhotos(idProject, idLocalization, collectionName, idReport);
		int nameIndex = cursor.getColumnIndex("_id");
		int [] photos = new int [cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			photos[i] = cursor.getInt(nameIndex);
			i++;
		}
		cursor.close();
		return photos;
	}

	protected int idProject;
	protected int idLocalization;
	protected Project project;
	protected Localization localization;
	/**
	 * Set on the questions kept by the questionnaire, product, gratis and POS loaders, and used as
	 * the query filter when needUpdate is 1.
	 */
	protected int idReport;
	/**
	 * OR-ed into every question's own read-only flag in createQuestions.
	 */
	protected boolean readOnly;
	/**
	 * Copied from the visit report, and 0 when there is no report. Value 1 selects the merge
	 * branches and anything else the report-0 branches, though the questionnaire group query uses
	 * the report id for any positive value.
	 */
	protected int needUpdate;

	/**
	 * Field initializers run before the constructor body, so db is ready when the constructor
	 * queries it.
	 */
	protected DBAdapter db = App.getInstance().getDb();
	
	/**
	 * Checked exception signalling that a form's source query returned no rows; callers of
	 * loadFormFromDb must handle it.
	 */
	public static class NoDataException extends Exception {

		public NoDataException() {
			super();
		}		
	}
	
}
