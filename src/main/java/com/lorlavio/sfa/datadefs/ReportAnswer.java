/*
 * Answer bundle for one report, project and localization, grouping product, question, photo,
 * gratis and POS lists. With no constructor, each list starts null.
 */
package com.lorlavio.sfa.datadefs;

import java.util.ArrayList;

public class ReportAnswer {
    public int localization_id; // id lokalizacji dla ktorej byl widok
    public int project_id;
    public int id_report;
    public ArrayList<ReportProduct> product;
    public ArrayList<ReportQuestion> question;
    public ArrayList<ReportPhoto> photo;
    public ArrayList<ReportGratis> gratis;
    public ArrayList<ReportPOS> pos;


}
