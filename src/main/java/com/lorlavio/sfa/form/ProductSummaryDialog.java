/*
 * Shows a product summary for one localization of the selected project. show loads the products
 * form, counts available against total items for every summary section the project options turn
 * on, lists unavailable products, and lists unavailable marked products grouped by threshold
 * level. buildProductsSummaryDialog puts the three texts into a non-cancellable dialog whose OK
 * button can end the activity with RESULT_OK. When there is no selected project, no options, or
 * the form fails to load, nothing is shown.
 */
package com.lorlavio.sfa.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.ProductThreshold;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ProductSummaryDialog {
    private final Activity activity;
    private final int mLocId;
    private final int idReport;

    public ProductSummaryDialog(Activity activity, int mLocId, int idReport) {
        this.activity = activity;
        this.mLocId = mLocId;
        this.idReport = idReport;
    }

    /**
     * Keeps only item-group elements and, among those, only the first one for each EAN, keeping
     * their order. For example, EANs A, B, A give 2 elements, so counts in "ean" mode measure
     * distinct products rather than rows.
     */
    private static List<Element> distinctByEans(List<Element> elements) {
        Set<String> usedEans = new HashSet<>();
        List<Element> distinctElements = new ArrayList<>();
        for (Element element : elements) {
            // keep only item groups, first occurrence of each EAN
            if (element.getType() == Element.TYPE_ITEM_GROUP) {
                ItemGroup group = (ItemGroup) element;
                if (!usedEans.contains(group.getEan())) {
                    distinctElements.add(group);
                    usedEans.add(group.getEan());
                }
            }
        }
        return distinctElements;
    }

    public void show(final boolean finishOnPositiveButtonClick, final Intent data) {
        Project project = App.getSelectedProject();
		ProjectOptions po = project != null ? project.options : null;
        Form productsDataForm = getProductsDataForm();

		// Returns without a dialog or error; getProductsDataForm has already printed any load
		// failure.
		if (po == null || productsDataForm == null) return;

        // This question's answer decides whether an item group counts as available in every
        // availability filter below.
        int idProductsAvailabityQuestion = po.products_availability_question;

        // Each list is built once from the top-level elements and is shared by all sections.
        // unitsFor holds the unavailable marked items, and it is sorted in place later for the
        // MUST_LACK list.
        List<Element> generalElements = productsDataForm.getElements();
        List<Element> markedGeneralElements = Form.filterItemGroupElementsByMarking(generalElements, true);
        List<Element> availableElements = Form.filterItemGroupElementsByAvailability(generalElements, true, idProductsAvailabityQuestion);
        List<Element> unavailableElements = Form.filterItemGroupElementsByAvailability(generalElements, false, idProductsAvailabityQuestion);
        List<Element> markedAvailableElements = Form.filterItemGroupElementsByMarking(availableElements, true);
        List<Element> unitsFor = Form.filterItemGroupElementsByMarking(unavailableElements, true);
        Map<String, List<Element>> categories = Form.groupItemGroupElementsInCategories(generalElements);
        // Copying the keys into a TreeSet makes the per-category rows appear in sorted category
        // order.
        Set<String> categoriesList = new TreeSet<>(categories.keySet());

        String total = activity.getString(R.string.visit_summary_label_total);
        String must = activity.getString(R.string.visit_summary_label_must);

        StringBuilder summary = new StringBuilder();
        // In "ean" mode every count goes through distinctByEans; in any other mode, rows sharing
        // an EAN are counted separately. For example, 10 rows covering 8 EANs give a total of 8 in
        // the first mode and 10 in the second.
        if (po.products_summary_count_type.equals("ean")) {
            // Count elements by distinct eans
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_ALL)) {
                // Left is the number of available items and right is the number of all items, e.g.
                // "Total 3/10".
                summary.append(createSummaryRow(total, distinctByEans(availableElements).size(), distinctByEans(generalElements).size()));
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_ALL)) {
                summary.append(createSummaryRow(must, distinctByEans(markedAvailableElements).size(), distinctByEans(markedGeneralElements).size()));
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_CATEGORIES)) {
                // For each category, left counts that category's available items and right counts
                // all of its items.
                for (String category : categoriesList) {
                    List<Element> availableCategoryElements = categories.get(category);
                    List<Element> distinctAvailableCategoryElements = distinctByEans(availableCategoryElements);
                    List<Element> markedAvailableCategoryElements =
                            distinctByEans(Form.filterItemGroupElementsByAvailability(availableCategoryElements, true, idProductsAvailabityQuestion));
                    summary.append(createSummaryRow(String.format("%s %s", total, category), markedAvailableCategoryElements.size(), distinctAvailableCategoryElements.size()));
                }
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_CATEGORIES)) {
                // Per category, both sides are limited to marked items: left counts the marked
                // items that are available, and right counts all marked items.
                for (String category : categoriesList) {
                    List<Element> markedCategories = categories.get(category);
                    List<Element> markedAvailableCategoryElements = Form.filterItemGroupElementsByAvailability(markedCategories, true, idProductsAvailabityQuestion);
                    List<Element> distinctMarkedAvailableCategoryElements = distinctByEans(Form.filterItemGroupElementsByMarking(markedAvailableCategoryElements, true));
                    List<Element> distinctMarkedCategoryElements = distinctByEans(Form.filterItemGroupElementsByMarking(markedCategories, true));
                    summary.append(createSummaryRow(String.format("%s %s", must, category), distinctMarkedAvailableCategoryElements.size(), distinctMarkedCategoryElements.size()));
                }
            }
        } else {
            // Count elements without regard for distinct eans
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_ALL)) {
                summary.append(createSummaryRow(total, availableElements.size(), generalElements.size()));
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_ALL)) {
                summary.append(createSummaryRow(must, markedAvailableElements.size(), markedGeneralElements.size()));
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_CATEGORIES)) {
                for (String category : categoriesList) {
                    List<Element> availableCategoryElements = categories.get(category);
                    List<Element> markedAvailableCategoryElements =
                            Form.filterItemGroupElementsByAvailability(availableCategoryElements, true, idProductsAvailabityQuestion);
                    summary.append(createSummaryRow(String.format("%s %s", total, category), markedAvailableCategoryElements.size(), availableCategoryElements.size()));
                }
            }
            if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_CATEGORIES)) {
                for (String category : categoriesList) {
                    List<Element> availableCategoryElements = categories.get(category);
                    List<Element> markedAvailableCategoryElements =
                            Form.filterItemGroupElementsByAvailability(availableCategoryElements, true, idProductsAvailabityQuestion);
                    List<Element> markedAvailableCategoryElementsMarked = Form.filterItemGroupElementsByMarking(markedAvailableCategoryElements, true);
                    List<Element> markedCategoryElements = Form.filterItemGroupElementsByMarking(availableCategoryElements, true);
                    summary.append(createSummaryRow(String.format("%s %s", must, category), markedAvailableCategoryElementsMarked.size(), markedCategoryElements.size()));
                }
            }
        }
        // Removes the newline after the last row. With no rows, the index is -1 and the thrown
        // exception is caught, so the summary stays empty and its view is hidden later.
        try {
            summary.deleteCharAt(summary.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder notAvailable = new StringBuilder();
        if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_LACK)) {
            // Names are joined by newlines with none after the last one.
            for (int i = 0; i < unavailableElements.size(); i++) {
                Element element = unavailableElements.get(i);
                if (element instanceof ItemGroup) {
                    notAvailable.append(((ItemGroup) element).getName());
                    if (i < unavailableElements.size() - 1) {
                        notAvailable.append("\n");
                    }
                }
            }
        }

        StringBuilder notAvailableForUnits = new StringBuilder();
        if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_LACK)) {
			// project cannot be null here, because a null project leaves po null and returns
			// early; the thresholds apply to this localization's type.
			DBAdapter db = App.getInstance().getDb();
			Localization localization = db.getLocalization(project.id, mLocId);
			List<ProductThreshold> thresholds = db.getProductsThresholds(project.id, localization.id_localization_type);
			
			// Sorts case-insensitively by name so both the grouped and plain lists come out
			// alphabetical; a non-item-group element sorts as an empty name.
			Collections.sort(unitsFor, new Comparator<Element>() {
				@Override
				public int compare(Element o1, Element o2) {
					String name1 = "";
					String name2 = "";
					if (o1 instanceof ItemGroup)
						name1 = ((ItemGroup) o1).getName();
					if (o2 instanceof ItemGroup)
						name2 = ((ItemGroup) o2).getName();
					return name1.compareToIgnoreCase(name2);
				}
			});
			
            // With thresholds present, every unavailable marked product is listed under a heading
            // for each threshold level matching its item id, so a product matching two thresholds
            // appears twice. Heading order follows HashMap iteration and is not fixed.
            if (thresholds != null && thresholds.size() > 0) {
            	Map<String, StringBuilder> texts = new HashMap<>();
            	for (int i = 0; i < unitsFor.size(); i++) {
                    Element element = unitsFor.get(i);
                    if (element instanceof ItemGroup) {
                    	for (ProductThreshold threshold: thresholds) {
                    		if (threshold.productId == ((ItemGroup) element).getItemId()) {
                    			StringBuilder text = texts.get(threshold.thresholdLevel);
                    			if (text == null) {
                    				text = new StringBuilder();
                    				text.append(activity.getString(R.string.threshold, threshold.thresholdLevel)).append("\n");
                    				texts.put(threshold.thresholdLevel, text);
                    			}
                    			text.append(" - ").append(((ItemGroup) element).getName()).append("\n");
                    		}
                    	}
                    }
                }
            	notAvailableForUnits.setLength(0);
            	for (Map.Entry<String, StringBuilder> entry: texts.entrySet()) {
            		notAvailableForUnits.append(entry.getValue()).append("\n");
            	}
            	
            	// Products that match no threshold are collected separately and listed last under
            	// the "uncategorized" heading.
            	ArrayList<Element> absentees = new ArrayList<>();
            	for (int i = 0; i < unitsFor.size(); i++) {
                    Element element = unitsFor.get(i);
                    if (element instanceof ItemGroup) {
                    	boolean isThresholded = false;
                    	for (ProductThreshold threshold: thresholds) {
                    		if (threshold.productId == ((ItemGroup) element).getItemId()) {
                    			isThresholded = true;
                    			break;
                    		}
                    	}
                    	if (!isThresholded) {
                    		absentees.add(element);
                    	}
                    }
                }
            	if (!absentees.isEmpty()) {
            		notAvailableForUnits.append(activity.getString(R.string.uncategorized)).append("\n");
            		for (Element e : absentees) {
                		notAvailableForUnits.append(" - ").append(((ItemGroup) e).getName()).append("\n");
                	}
            	}
            	
            } else {
	            // Without thresholds, the products are given as a plain newline-separated list of
	            // names.
	            for (int i = 0; i < unitsFor.size(); i++) {
	                Element element = unitsFor.get(i);
	                if (element instanceof ItemGroup) {
	                    notAvailableForUnits.append(((ItemGroup) element).getName());
	                    if (i < unitsFor.size() - 1) {
	                        notAvailableForUnits.append("\n");
	                    }
	                }
	            }
            }
        }

        String generalProductsSummary = summary.toString();
        String unavailableProducts = notAvailable.toString();
        String unavailableProductsForMarketingUnits = notAvailableForUnits.toString();

        String emptyDataPlaceholder = activity.getString(R.string.visit_summary_no_data_placeholder);
        // The placeholder is used only for sections that are turned on. A section that is turned
        // off stays blank, so its view group is hidden in buildProductsSummaryDialog.
        if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.TOTAL_LACK) && Utils.isBlank(unavailableProducts)) {
            unavailableProducts = emptyDataPlaceholder;
        }
        if (po.hasProductsSummarySection(ProjectOptions.ProductsSummarySection.MUST_LACK) && Utils.isBlank(unavailableProductsForMarketingUnits)) {
            unavailableProductsForMarketingUnits = emptyDataPlaceholder;
        }

        AlertDialog dialog = buildProductsSummaryDialog(generalProductsSummary, unavailableProducts, unavailableProductsForMarketingUnits, finishOnPositiveButtonClick, data);
        dialog.show();
    }

    private Form getProductsDataForm() {
        try {
            // Data type 3 is the same code FormWriter routes to product answers. Any load failure
            // is printed and turned into null for show to check.
            FormLoader formLoader = new FormLoader(App.getSelectedProjectId(), mLocId, true, idReport);
            return formLoader.loadFormFromDb(3);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the default locale, so the digits follow the device settings.
     */
    private String createSummaryRow(String leftStringPart, int left, int right) {
        // leftStringPart is passed as an argument, so it is shown as is. Each row ends in a
        // newline, e.g. "Total 3/10\n".
        return String.format(Locale.getDefault(), "%s %d/%d\n", leftStringPart, left, right);
    }

    private AlertDialog buildProductsSummaryDialog(String generalProductsSummary, String unavailableProducts, String unavailableProductsForMarketingUnits,
                                                   final boolean finishOnPositiveButtonClick, final Intent data) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_visit_summary, null);

        ((TextView) dialogView.findViewById(R.id.generalProductsSummaryTV)).setText(generalProductsSummary);
        ((TextView) dialogView.findViewById(R.id.unavailableProductsTV)).setText(unavailableProducts);
        ((TextView) dialogView.findViewById(R.id.unavailableMarkedProductsTV)).setText(unavailableProductsForMarketingUnits);

        // A blank text hides its whole group, heading included, so turned-off or empty sections
        // take no space.
        dialogView.findViewById(R.id.generalProductsSummaryTV).setVisibility(Utils.isBlank(generalProductsSummary) ?
                View.GONE : View.VISIBLE);
        dialogView.findViewById(R.id.unavailableProductsVG).setVisibility(Utils.isBlank(unavailableProducts) ?
                View.GONE : View.VISIBLE);
        dialogView.findViewById(R.id.unavailableMarkedProductsVG).setVisibility(Utils.isBlank(unavailableProductsForMarketingUnits) ?
                View.GONE : View.VISIBLE);

        // Not cancellable, so the dialog closes only through OK. OK finishes the activity only
        // when asked to, passing data as the result when it is not null.
        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.visit_summary)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
						if (finishOnPositiveButtonClick) {
							if (data != null) {
								activity.setResult(Activity.RESULT_OK, data);
							} else {
								activity.setResult(Activity.RESULT_OK);
							}

							activity.finish();
						}
                    }
                })
                .setView(dialogView)
                .create();
    }
}
