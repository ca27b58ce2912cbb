/*
 * Holds a serializable list of order lines and answers queries over it: a filtered copy for
 * display, summed totals, and a bulk discount setter that reprices every line. getLines builds a
 * new list but fills it with the same line objects, so callers that edit a returned line change
 * the held order too.
 */
package com.lorlavio.sfa.order;

import com.lorlavio.sfa.datadefs.OrderLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.gcardone.junidecode.Junidecode;

public class OrderLines implements Serializable {
	private final List<OrderLine> lines = new ArrayList<OrderLine>();

	public OrderLines() {

	}

	public void addLine(OrderLine line) {
		lines.add(line);
	}

	/**
	 * The filter is trimmed, lowercased and transliterated once, and name, trademark and category
	 * get the same treatment per line, so matching ignores case and accents; the EAN is compared
	 * as stored. A null filter skips text matching, while an all-space filter trims to empty and
	 * matches every line.
	 */
	public List<OrderLine> getLines(boolean getNonZeroQtyOnly, String filter) {
		if (filter != null) {
			filter = Junidecode
					.unidecode(filter.trim().toLowerCase());
		}
		List<OrderLine> list = new ArrayList<OrderLine>();
		for (OrderLine line : lines) {
			if (getNonZeroQtyOnly && line.qty == 0)
				continue;
			if (filter != null) {
				String prodName = line.name.trim().toLowerCase();
				String trademark = line.trademark != null ? line.trademark
						.trim().toLowerCase() : "";
				String category = line.category != null ? line.category.trim()
						.toLowerCase() : "";
				prodName = Junidecode.unidecode(prodName);
				trademark = Junidecode.unidecode(trademark);
				category = Junidecode.unidecode(category);
				if (!(prodName.contains(filter) || line.ean.contains(filter)
						|| trademark.contains(filter) || category
							.contains(filter))) {
					continue;
				}
			}
			list.add(line);
		}
		return list;
	}

	public Totals getTotals() {
		Totals totals = new Totals();
		for (OrderLine line : lines) {
			totals.qty += line.qty;
			totals.grossValue += line.grossValue;
			totals.netValue += line.netValue;
			totals.taxValue += line.taxValue;
		}
		return totals;
	}

	/**
	 * Each line's setQty is called with its unchanged quantity so the line recomputes its values
	 * under the new discount.
	 */
	public void setDiscount(int discount) {
		for (OrderLine line : lines) {
			line.discountInt = discount;
			// Force repricing
			line.setQty(line.qty);
		}
	}
	
	/**
	 * Returns the first nonzero line discount, or 0 when none is set or the order is empty.
	 */
	public int getCurrentDiscount() {
		for (OrderLine line : lines) {
			if(line.discountInt != 0) return line.discountInt;
		}
		return 0;
	}


	public static class Totals {
		public int qty = 0;
		public float grossValue = 0;
		public float netValue = 0;
		public float taxValue = 0;
	}
}
