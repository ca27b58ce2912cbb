/*
 * Downloads a field sales user's working data from the HTTP API and stores it in the local SQLite
 * database through DBAdapter, reporting progress and the final result to a caller-supplied
 * Handler. run() works as a resumable sequence of numbered steps. The static sCurrOp selects the
 * first step to execute, and each step advances it only after its data is stored. If a step
 * throws, a later DataLoader built with newUser false restarts at that same step, provided
 * sCurrentUser is still set. Every request goes through loadFromServer, which adds the session id
 * and replays the last cookie, and checkError turns server error replies into JsonParseException
 * before Gson parses the body. The project list fetched in step 11 drives almost every later
 * per-project request.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Client;
import com.lorlavio.sfa.datadefs.Field;
import com.lorlavio.sfa.datadefs.Gratis;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationHistory;
import com.lorlavio.sfa.datadefs.LocalizationThresholds;
import com.lorlavio.sfa.datadefs.LogEntry;
import com.lorlavio.sfa.datadefs.LoginUser;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.NewMessage;
import com.lorlavio.sfa.datadefs.PagesAnswers;
import com.lorlavio.sfa.datadefs.PagesCities;
import com.lorlavio.sfa.datadefs.PagesLocalizations;
import com.lorlavio.sfa.datadefs.Photo;
import com.lorlavio.sfa.datadefs.Pos;
import com.lorlavio.sfa.datadefs.Product;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.Promo;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.QuestionInitialAnswer;
import com.lorlavio.sfa.datadefs.Rabat;
import com.lorlavio.sfa.datadefs.ReportAnswer;
import com.lorlavio.sfa.datadefs.ReportGratis;
import com.lorlavio.sfa.datadefs.ReportPOS;
import com.lorlavio.sfa.datadefs.ReportPhoto;
import com.lorlavio.sfa.datadefs.ReportProduct;
import com.lorlavio.sfa.datadefs.ReportQuestion;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import com.lorlavio.sfa.datadefs.Store;
import com.lorlavio.sfa.datadefs.Subprovince;
import com.lorlavio.sfa.datadefs.TargetsPack;
import com.lorlavio.sfa.datadefs.UserFile;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.datadefs.Worktime;
import com.lorlavio.util.ExceptionHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;

/**
 * Meant to run on a worker thread; callers learn the outcome only from Messages posted to
 * mExtHandler, because run() catches every Exception and converts it into a result code.
 */
public class DataLoader implements Runnable {
	
	private static final String TAG = "DataLoader";
	
	/**
	 * Progress labels indexed by sCurrOp; getCurrOpp, progress texts and error log lines all read
	 * OPERATIONS[sCurrOp]. Step 7 jumps straight to 11, so labels 8 to 10 never name the current
	 * step: regions, subregions and localization types are stored inside step 7.
	 */
	public static final String[] OPERATIONS = {
		/*Logowanie*/	"Logowanie", //0
		/*pola*/		"pola", //1
		/*miasta*/		"miasta",//2
		/*wojew.*/		"województwa", //3
		/*powiaty*/		"powiaty", //4
		/*jednostki miary*/"jednostki miary", //5
		/*Kat lok*/		"kategorie lokaliz.", //6
		/*klienci*/		"klienci" ,//7
		/*regiony*/		"regiony",//8
		/*podregiony*/	"podregiony",//9
		/*rodzaje lokalizacji*/	"typy lokalizacji",//10
		/*projekty*/	"projekty",//11
		/*gratisy*/		"gratisy",//12
		/*pos*/			"POS-y",//13
		/*produkty*/	"produkty",//14
		/*pytania*/		"pytania",//15
		/*dystrybutorzy*/"dystrybutorów", //16
		/*rabaty*/		"rabaty", //17
		/*sieci*/		"sieci",//18
		/*reguły sieci*/"reguły sieci", //19
		/*lokalizacje*/ "lokalizacje",//20
		/*wiersze odp*/	"odpowiedzi",//21
		/*stany*/		"stany magaz.",//22
		/*todays raport*/"raporty na dziś",//23
		/*historia*/	"historia",//24
		/*harmonogram*/ "harmonogram",//25
		/*targety*/		"targety",//26
		/*logo*/		"logo firmy",//27
		/*promo*/		"promocje",//28
		/*msgs*/		"komunikaty",//29
		/*user_files*/	"pliki",//30
		/*to fix*/		"raporty do poprawy",//31
		/*prod threshold*/"progi produktowe"//32
	};
	
	/**
	 * Result codes sent as msg.obj of an MSG_ERROR message; run() picks one in its catch chain
	 * according to the type of exception that stopped the sync.
	 */
	public static final int SERVER_ERROR = 2, CONNECTION_ERROR = 1, LOGON_ERROR = 3, DATA_ERROR = 4, NEW_VERSION = 5, NO_PROJECTS_ERROR = 6;
	/**
	 * Compared with the error code in the server's login reply, whereas LOGON_ERROR is the value
	 * posted to the handler; the two have the same number but are used on different sides.
	 */
	private static final int WRONG_LOGIN_PASSW = 3;
	/**
	 * Marker that checkError looks for within the first ten characters of a reply.
	 */
	public static final String ERROR = "error";
	/**
	 * Values for Message.what: MSG_PROGRESS carries the boxed step index, MSG_TEXT a progress
	 * string, MSG_ERROR a result code, and MSG_OK carries no object.
	 */
	public static final int MSG_ERROR = 0, MSG_OK = 1, MSG_TEXT = 2, MSG_PROGRESS = 3;
	/**
	 * Last non-empty Set-Cookie value; it is static, so every loader instance in the process sends
	 * the same cookie on later requests.
	 */
	private static String sCookie;
	/**
	 * Filled in step 11 and static, so a run resuming after step 11 still iterates the same
	 * projects with their options and reloadLists flags.
	 */
	private static Project[] sProjects = new Project[]{};
	private Client[] mClients = new Client[]{};
	
	private final String mLogin, mPassword, mUrl;
	/**
	 * Stays null if the package lookup fails; string concatenation then puts the text null into
	 * the version parameter of the login URL.
	 */
	private String mVer;
	/**
	 * ostatnie user id.
	 * */
	private final int mLastUserId;
	
	/**
	 * mNewUser is set only by the login step, so a run resuming past step 0 keeps it false and
	 * sends sTimestamp as mtime. mNewSync is set only by the constructor for a new-user run and
	 * makes run() wipe locally gathered data first.
	 */
	private boolean mNewUser,mNewSync;
	/**
	 * Set during login when the server sends an APK link; the generic catch in run() then reports
	 * NEW_VERSION instead of DATA_ERROR.
	 */
	private boolean mNewVersionExists = false; 
	/**
	 * Modification time sent as the mtime parameter so the server can return only changes; 0 asks
	 * for everything.
	 */
	public static long sTimestamp;
	/**
	 * Index of the next step to execute, shared by all instances; this sharing is what lets a new
	 * loader resume where a failed one stopped.
	 */
	private static int  sCurrOp;
	/**
	 * Number of city pages already stored. Step 2 starts its page loop here, so after a failure it
	 * continues with the first missing page.
	 */
	private static int sLastDownloadedPage;
	private final Context mContext;
	private final Handler mExtHandler;
	private static LoginUser sCurrentUser;
	private final DBAdapter mDb;
	
	protected  static final int CONN_TIMEOUT_MILLIS = 30000;
	
	public static String getCurrOpp(){
		return OPERATIONS[sCurrOp];
	}
	public static Project[] getProjects(){
		return sProjects;
	}
	public static LoginUser getLoginUser(){
		return sCurrentUser;
	}
	/**
	 * Requires App.getLoginUser() to return a non-null user, because its id and timestamp are read
	 * without a check. With newUser true the sequence restarts at login; with false it resumes at
	 * whatever step the static sCurrOp holds.
	 */
	public DataLoader(Context context, Handler handler, String login, String password, boolean newUser){
		mContext = context;
		mExtHandler = handler;
		mDb = App.getInstance().getDb();
		mLogin = login;
		// Only the MD5 hex digest of the password is kept, and that digest is what the login
		// request sends.
		mPassword = md5(password);
		mUrl = App.getUrlGet();
		Log.d(TAG, "DataLoader: "+mUrl);
		try {
			mVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mDb.logErr("Blad pobrania wersji aplikacji: "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
		}
		mLastUserId = App.getLoginUser().id;
		// A stored timestamp of 0 leaves sTimestamp as a previous run in this process set it.
		if(App.getLoginUser().timestamp!=0){
			sTimestamp = App.getLoginUser().timestamp;
		}
		if(newUser){
			sCurrOp = 0;
			mNewSync = true;
			// Only a device with no stored user is forced to a full download here; a switch to a
			// different user is detected later in the login step, which then sets mNewUser.
			if(mLastUserId ==0){
				sTimestamp = 0;
			}
		}
	}
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of pass, always two hex digits per byte, so
	 * 32 characters in total.
	 */
	private String md5(String pass){
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(pass.getBytes(StandardCharsets.UTF_8));
			byte[] messageDigest = digest.digest();
			StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < messageDigest.length; ++i) {
		      // OR-ing 0x100 forces a three-digit hex string and substring(1,3) keeps the last two
		      // digits, which preserves leading zeros: byte 0x0A gives 0x10A, "10a", then "0a".
		      sb.append(Integer.toHexString((messageDigest[i] & 0xFF) | 0x100).substring(1,3));
		     }
		    return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			mDb.logErr("Blad obliczenia hashu md5! "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
		} 
		catch (Exception e) {
			mDb.logErr("Blad obliczenia hashu md5!"+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
		}
		// Reached only when hashing throws; the error has already been logged, and the login
		// request then carries this empty value.
		return "";
	}
	/**
	 * The receiver gets the current step index and can look up its label in OPERATIONS.
	 */
	private void sendProgressMessage(){
		Message msg = Message.obtain();
		msg.what = MSG_PROGRESS;
		msg.obj = sCurrOp;
		mExtHandler.sendMessage(msg);
	}
	private void sendMessage(String txt){
		Message msg = Message.obtain();
		msg.what = MSG_TEXT;
		msg.obj = txt;
		mExtHandler.sendMessage(msg);
	}
	// sprawdza czy serwer nie zwrocil bledu
	private void checkError(Gson gson, String str)throws JsonParseException{
		checkError(gson,str,false);
	}
	/**
	 * Only replies longer than ten characters are examined, and only their first ten characters
	 * must contain "error"; a short reply, or an error key placed further in, passes through to
	 * normal parsing.
	 */
	private void checkError(Gson gson, String str, boolean censoreErr_2)throws JsonParseException{
		if(str.length()>10 ){
			if(str.substring(0, 10).contains(ERROR)){// sprawdza czy json zawiera blad. tworzenie obiektu json
				ResponseContainer rc = gson.fromJson(str, ResponseContainer.class);
				// With censoreErr_2 true, server error code 2 is returned silently, so the caller
				// goes on to parse a body that is an error object.
				if(rc.error.code==2&&censoreErr_2)return; // blad 2 przy censoreErr_2 nie jest zglaszany
				throw new JsonParseException("Serwer zwrocil error "+rc.error.code+": "+rc.error.text);
			}
		}
	}
	/**
	 * Executes steps from sCurrOp through 32 in order, each guarded by an if on sCurrOp so that a
	 * resumed run skips completed steps. Success posts MSG_OK; any Exception ends the sequence and
	 * posts a single MSG_ERROR with a result code chosen by exception type.
	 */
	@Override
	public void run() {
		int result;
		Message msg;
		try {
			
			// Set only for new-user runs; it clears stored user data and files before anything is
			// downloaded, even if login then fails.
			if(mNewSync){
				mDb.deleteAllUserGatheredData();//czysci sqllite
				App.deleteAllUserCreatedFiles();//usuwa pliki utworzone przez uzytkownika
			}
			final Gson gson = new Gson();
			String res;
			// The login step also runs when no user is held in memory, for example in a new
			// process, so a resume always has a session user.
			if(sCurrentUser==null||sCurrOp == 0){//SESSION
				sendProgressMessage();
				
				String userParam = URLEncoder.encode(mLogin, "UTF-8");
				// The login is URL-encoded because it is user input, while the MD5 hex needs no
				// encoding.
				res = loadFromServer(mUrl+"?f=LoginUser&user="+userParam+"&pass="+mPassword+"&version="+mVer);
				sCurrentUser = gson.fromJson(res, LoginUser.class);// parsowanie informacji o uzytkowniku (pola json)
				if(sCurrentUser==null){
					throw new Exception("Blad logowania, mUser == null!");//blad
				}
				// Server code 3 is mapped to AuthenticationException and thus to LOGON_ERROR; any
				// other server error falls through to the generic catch as DATA_ERROR.
				if(sCurrentUser.error!=null){//jesli jest error z serwera
					if(sCurrentUser.error.code==WRONG_LOGIN_PASSW){
						throw new AuthenticationException(sCurrentUser.error.code+"  "+sCurrentUser.error.text);//wiemy, ze to blad logowania
					}
					throw new Exception(sCurrentUser.error.code+"  "+sCurrentUser.error.text);
				}
				if(sCurrentUser.id<=0){
					throw new Exception("Blad logowania, mUser.id <=0 !");
				}
				if(sCurrentUser.timestamp<=0){
					throw new Exception("Blad logowania, mUser.timestamp <=0 !");
				}
				// Any non-empty url stops the sync with an exception. When it starts with http and
				// ends with .apk, mNewVersionExists turns that exception into NEW_VERSION;
				// otherwise it becomes DATA_ERROR.
				if(sCurrentUser.url!=null&&sCurrentUser.url.length()>0){
					if(sCurrentUser.url.startsWith("http")&&sCurrentUser.url.endsWith(".apk")){
						mNewVersionExists = true;
					}
					throw new Exception("Nieprawidlowy url nowej wersji aplikacji: "+sCurrentUser.url);
				}
				
				App.setRecentlyUsedLogin(mLogin);
				
				// On a different user id all stored user data is deleted and mNewUser makes later
				// steps request full lists; App's stored user is cleared only when a previous user
				// existed.
				if(sCurrentUser.id != mLastUserId){//nowy uzytkownik
					mNewUser = true;
					mDb.deleteAllUserData();
					if(mLastUserId != 0){
						App.clearUser();
					}
				}
				// sCurrOp is advanced only after the login checks pass, so a failed login is
				// retried from step 0.
				sCurrOp=1;
			}
			if(sCurrOp==1){//FIELDS
				sendProgressMessage();
				
				res = loadFromServer(mUrl + "?f=GetFields&mtime="+sTimestamp);
				checkError(gson,res);
				Field[] fields = gson.fromJson(res, Field[].class);
				mDb.insertFields(fields);
				sCurrOp = 2;
				// Reset here so that a city download that follows a fresh field download starts at
				// page 0.
				sLastDownloadedPage = 0;//stron z miastami
			}
			if(sCurrOp==2){//CITIES
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetCitiesPages&mtime="+sTimestamp);
				checkError(gson, res);
				
				PagesCities pagesCities = gson.fromJson(res, PagesCities.class);
				if(pagesCities ==null){
					throw new Exception("Brak CitiesPages (CitiesPages==null)");
				}
				BasicEntity[] cities;
				// Loop starts at sLastDownloadedPage, so pages stored before a failure are not
				// fetched again; the server pages are 1-based, hence i+1.
				for(int i = sLastDownloadedPage; i < pagesCities.cities_pages; i++){
					// With 8 pages and i = 2, the text shows (int)(2*100/8) = 25%.
					sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/pagesCities.cities_pages)+"%)");
					res = loadFromServer(mUrl + "?f=GetCities&page="+(i+1)+"&mtime="+sTimestamp);
					checkError(gson, res);
					cities = gson.fromJson(res, BasicEntity[].class);
					mDb.insertTowns(cities);
					// Counted after the page is stored, so a failed insert leaves the page to be
					// fetched again.
					++sLastDownloadedPage;
				}
				sCurrOp = 3;
			}
			if(sCurrOp==3){//PROVINCES
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetProvinces&mtime="+sTimestamp);
				checkError(gson,res);
				BasicEntity[] provinces = gson.fromJson(res, BasicEntity[].class);
				mDb.insertProvinces(provinces);
				sCurrOp = 4;
			}
			if(sCurrOp==4){//SUBPROV
				sendProgressMessage();
				final String url = mUrl + "?f=GetSubprovinces&mtime="+sTimestamp;
				res = loadFromServer(mUrl + "?f=GetSubprovinces&mtime="+sTimestamp);
				checkError(gson,res);
				Subprovince[] subprovinces = gson.fromJson(res, Subprovince[].class);
				mDb.insertSubprovinces(subprovinces);
				sCurrOp = 5;
			}
			if(sCurrOp==5){//UNITS
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetUnits&mtime="+sTimestamp);
				checkError(gson,res);
				BasicEntity[] units = gson.fromJson(res, BasicEntity[].class);
				mDb.insertUnits(units);
				sCurrOp = 6;
			}
			if(sCurrOp==6){//LOCALIZATION CATEGORIES
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetLocalizationCategories&mtime="+sTimestamp);
				checkError(gson,res);
				BasicEntity[] locCats = gson.fromJson(res, BasicEntity[].class);
				mDb.insertLocCats(locCats);
				sCurrOp = 7;
			}
			if(sCurrOp==7){//CLIENT2
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetClients2&ph="+sCurrentUser.id);
				checkError(gson,res);
				
				// Kept in mClients; each client carries its own regions, subregions and
				// localization types, which are stored per client id in the loop below.
				mClients = gson.fromJson(res, Client[].class);
				mDb.insertClients(mClients);
				for(Client client:mClients){
					mDb.insertRegions(client.id, client.regions);
					mDb.insertSubregions(client.id, client.subregions);
					mDb.insertLocalizationTypes(client.id, client.localization_types);
				}
				// Steps 8 to 10 are skipped because their data was stored above.
				sCurrOp = 11;
			}
			if(sCurrOp==11){//PROJECT
				sendProgressMessage();
				// A new user gets mtime 0 and thus the full project list.
				res = loadFromServer(mUrl + "?f=GetProjectIds&new=1&ph="+sCurrentUser.id+"&mtime="+(mNewUser?0:sTimestamp));
				checkError(gson,res);
				
				Project[] projects = gson.fromJson(res, Project[].class);
				String htmlFontProducts = mContext.getResources().getString(R.string.products);
				int currentPattern;
				for(Project proj:projects){
					// The pattern stored for a known project is sent with the options request, and
					// -1 marks a project not yet in the database.
					Project currentProjFromDb = mDb.getProject(proj.id);
					//attr patterna
					if(currentProjFromDb==null){
						currentPattern = -1;//nowy projekt
					}else{
						currentPattern = currentProjFromDb.options.projectPattern;
					}
					//opcje projektu
					res = loadFromServer(mUrl + "?f=GetProjectOptions&new=1&ph="+sCurrentUser.id+"&project="+proj.id+"&pattern="+currentPattern+"&mtime="+(mNewUser? 0:sTimestamp));
					checkError(gson,res);
					
					proj.options = gson.fromJson(res, ProjectOptions.class);//parsowanie opcji projektu z json
					
					// Section ids are joined with a trailing semicolon after each, for example [3,
					// 7] becomes "3;7;".
					if(proj.options.connected_sections!=null&&proj.options.connected_sections.length>0){
						StringBuffer sb =new StringBuffer();;
						for(int i=0;i<proj.options.connected_sections.length;i++){
							sb.append(proj.options.connected_sections[i]);
							sb.append(";");
						}
						proj.options.conncted_sections_str =sb.toString();
					}
					// Rewrites products_summary_sections through the options setter after Gson has
					// filled the raw field.
					proj.options.setProductsSummarySections(proj.options.products_summary_sections);
					
					// Steps 12 to 15 and step 21 test reloadLists per project to choose mtime 0
					// for it.
					if(currentProjFromDb==null){
						//first time download: fetch full lists
						proj.options.reloadLists = true;
					}
					
					// An empty or missing name falls back to the localized string resource.
					if(proj.options.productsName==null||proj.options.productsName.equals("")){
						proj.options.productsName = htmlFontProducts;
					}else{
						final String productsName = proj.options.productsName;
						// Only the first character is upper-cased, for example "produkty" becomes
						// "Produkty".
						proj.options.productsName = String.valueOf(productsName.charAt(0)).toUpperCase()+productsName.substring(1);
					}	
				}
				// Stored before the empty check, so after NoProjectsException the static list is
				// the empty array and a resumed run retries this step.
				sProjects = projects;
				if(projects.length<=0)throw new NoProjectsException("Brak projektów!");
				mDb.insertProjects(projects);
				sCurrOp = 12;
			}
			if(sCurrOp==12){//GRATIS
				sendProgressMessage();
				for(Project proj:sProjects){
					// Only projects whose options list gratis items are requested; the same check
					// on pos and products guards the next two steps.
					if(proj.options.gratis.hasItems){
						res = loadFromServer(mUrl + "?f=GetGratis&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+((proj.options.reloadLists || mNewUser)?0:sTimestamp));
						checkError(gson,res);
						Gratis[] gratis = gson.fromJson(res, Gratis[].class);
						mDb.insertGratises(proj.id, gratis);
					}
				}
				sCurrOp = 13;
			}
			if(sCurrOp==13){//POS
				sendProgressMessage();
				for(Project proj:sProjects){
					if(proj.options.pos.hasItems){
						res = loadFromServer(mUrl + "?f=GetPOS&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+((proj.options.reloadLists || mNewUser)?0:sTimestamp));
						checkError(gson,res);
						Pos[] pos = gson.fromJson(res, Pos[].class);
						mDb.insertPoses(proj.id, pos);
					}
				}
				sCurrOp = 14;
			}
			if(sCurrOp==14){//PRODUCT
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					if(proj.options.products.hasItems){
						if(prLength>1){
							sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
						}
						res = loadFromServer(mUrl + "?f=GetProducts&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+((proj.options.reloadLists || mNewUser)?0:sTimestamp));
						checkError(gson,res);
						Product[] products = gson.fromJson(res, Product[].class);
						for(Product product : products){
							String uri;
							// A product with an image URL gets a local copy; a product without one
							// has any stored image files removed.
							if(product.img!=null){
								//download img of product if new
								File file;
								try {
									file = createProductImageFile(product.id, product.img_mtime);
									// Files are named productImg<id>_<img_mtime>.jpg, so an
									// existing file means the image is current. For id 42 with
									// mtime 1700, productImg42_1700.jpg is reused if present;
									// otherwise older productImg42_ files are deleted and the
									// image is downloaded.
									if(!file.exists()){
										deleteProductImageFile(product.id);
										loadImage(product.img, new FileOutputStream(file));
									}
									uri = file.getName();
									
									product.imgFileName = uri;
									
								} catch (Exception e) {
									// A failed image download does not stop the sync; the product
									// is stored without a file name and the error is logged.
									product.imgFileName = null;
									mDb.logErr("! Sync - "+ExceptionHelper.className(e)+" - "+OPERATIONS[sCurrOp]+", błąd pobierania zdjęcia do produktu "+product.id+" z adresu "+product.img+": "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
								}
							}else{
								deleteProductImageFile(product.id);
							}
						}
						mDb.insertProducts(proj.id, products);
					}
					i++;
				}
				sCurrOp = 15;
			}
			
			if(sCurrOp==15){//#####QUESTION
				
				// Runs with reloadAll false, so each project uses mtime 0 only if reloadLists or
				// mNewUser is set.
				loadQuestions(false);
				
				sCurrOp = 16;
			}
			if(sCurrOp==16){//DISTRIBUTORS
				
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					// Distributors are fetched only for projects with orders; the percentage
					// counts all projects, including skipped ones.
					if(proj.options.hasOrders){
						if(prLength>1){
							sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
						}
						res = loadFromServer(mUrl + "?f=GetDistributors&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+(mNewUser?0:sTimestamp));
						checkError(gson,res);
						BasicEntity[] distributors = gson.fromJson(res, BasicEntity[].class);
						mDb.insertDistributors(proj.id,distributors);
					}
					i++;
				}
				sCurrOp = 17;
			}
			if(sCurrOp==17){//RABAT
				sendProgressMessage();
				for(Project proj:sProjects){
					if(proj.options.hasRabats){
						res = loadFromServer(mUrl + "?f=GetRabats&project="+proj.id);
						checkError(gson,res);
						Rabat[] rabats = gson.fromJson(res, Rabat[].class);
						// An empty or null rabat array leaves the stored rabats for the project as
						// they are.
						if(rabats!=null && rabats.length>0){
							mDb.insertRabats(proj.id, rabats);
						}
					}
				}
				sCurrOp = 18;
			}
			if(sCurrOp==18){//NETWORK
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					if(prLength>1){
						sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
					}
					// Unlike the neighbouring steps, networks are requested for every project,
					// with no option check.
					res = loadFromServer(mUrl + "?f=GetNetworks&project="+proj.id+"&mtime="+(mNewUser?0:sTimestamp));
					checkError(gson,res);
					BasicEntity[] networks = gson.fromJson(res, BasicEntity[].class);
					mDb.insertNetworks(proj.id, networks);
					i++;
				}
				sCurrOp = 19;
			}
			if(sCurrOp==19){//NETWORK RULES			
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					if(proj.options.networkProject){
						if(prLength>1){
							sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
						}
						res = loadFromServer(mUrl + "?f=GetNetworkRules&project="+proj.id+"&mtime="+(mNewUser?0:sTimestamp));
						checkError(gson,res);
						NetworkRule[] networkRules = gson.fromJson(res, NetworkRule[].class);
						mDb.insertNetworkRules(proj.id, networkRules);
					}
					i++;
				}
				sCurrOp = 20;
			}
			
			if(sCurrOp==20){//LOCALIZATION
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					
					// The first request returns only the page count for the project; the pages are
					// fetched in the loop below.
					res = loadFromServer(mUrl + "?f=GetLocalizationsPages&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+(mNewUser?0:sTimestamp));
					checkError(gson,res);
					PagesLocalizations pagesLoc = gson.fromJson(res, PagesLocalizations.class);
					// A null page-count object aborts the sync with DATA_ERROR.
					if(pagesLoc ==null){
						throw new Exception("Brak PagesLocalizations (PagesLocalizations==null)");
					}
					for(int j=0; j<=pagesLoc.localization_pages; j++){
						if(prLength>1){
							// With several projects and more than one page, the text shows both
							// the project counter and the page percentage.
							if(pagesLoc.localization_pages>1){
								sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+i+"/"+prLength+" "+(int)(j*100f/pagesLoc.localization_pages)+"%)");//oznaczenie lokalizacji SZCZEGOLOWO
							}else{
								sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
							}
						}else{
							sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(j*100f/pagesLoc.localization_pages)+"%)");//oznaczenie lokalizacji SZCZEGOLOWO
						}
						
						res = loadFromServer(mUrl + "?f=GetLocalizations&page="+(j+1)+"&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+(mNewUser? 0:sTimestamp));
						checkError(gson,res);
						
						Localization[] localizations = gson.fromJson(res, Localization[].class);
						// Localizations are stored with both the project id and the project's
						// client id.
						mDb.insertLocalizations(proj.id, proj.id_client, localizations);
					}
					i++;
				}
				
				sCurrOp = 21;
			}
			if(sCurrOp==21){//QUESTION ANSWERS.
				// android.database.SQLException also covers SQLiteConstraintException, so an
				// insert conflict while loading answers triggers a full reload of questions and
				// answers instead of ending the sync.
				try{
					loadQuestionAnswers(false);
				}catch(SQLException ex){
					// sCurrOp is set back to 15 during the reload so progress and error logs show
					// the questions label, then to 21 for the answers.
					sCurrOp=15;//reload questions only
					loadQuestions(true);	//reload questions only for sure they are the same.
					sCurrOp=21;
					loadQuestionAnswers(true);
				}
				
				sCurrOp = 22;
			}
			
			if(sCurrOp==22){//STORE
				sendProgressMessage();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj:sProjects){
					if(prLength>1){
						sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
					}
					// The progress text is sent for every project, but the store request is sent
					// only for projects with hasStore.
					if(proj.options.hasStore){
						res = loadFromServer(mUrl + "?f=GetStore&project="+proj.id+"&ph="+sCurrentUser.id);
						checkError(gson,res);
						Store store = gson.fromJson(res, Store.class);
						// Each of the three stock lists is stored only when present in the reply.
						if(store.products!=null){
							mDb.insertProductsStore(proj.id, store.products);
						}
						if(store.gratis!=null){
							mDb.insertGratisStore(proj.id, store.gratis);
						}
						if(store.pos!=null){
							mDb.insertPosStore(proj.id, store.pos);
						}
					}
					i++;
				}
				sCurrOp = 23;
			}
			
			if(sCurrOp==23){// RAPORTY NA DZIS
				sendProgressMessage();
				
				res = loadFromServer(mUrl + "?f=GetTodayReports&ph="+sCurrentUser.id);
				checkError(gson,res);
				VisitReport[] todaysReports = gson.fromJson(res, VisitReport[].class);
				mDb.insertVisitReports(todaysReports);
				sCurrOp = 24;
			}
			if(sCurrOp==24){//HISTORY
				sendProgressMessage();
				
				// The database decides which localizations need history; an empty array skips the
				// step with no requests.
				Localization[] listOfLocs = mDb.getLocalizationsNeedingHistorySync();
				
				for(Localization loc:listOfLocs){
					//pobranie historii z serwera
					res = loadFromServer(mUrl + "?f=GetHistory&ph="+sCurrentUser.id+
							"&localization="+loc.id+"&project="+loc.id_proj);
					checkError(gson,res);
					LocalizationHistory history = gson.fromJson(res, LocalizationHistory.class);
					
					//insert into db
					history.localization_id = loc.id;
					// The reply's localization and project ids are overwritten with the requested
					// ones, so rows are keyed by what was asked for.
					history.project_id = loc.id_proj;
					mDb.updateHistory(history);
					
				}
				sCurrOp = 25;
			}
			if(sCurrOp==25){// POBIERANIE HARMONOGRAMU
				sendProgressMessage();
				
				res = loadFromServer(mUrl + "?f=GetWeekSchedule&ph="+sCurrentUser.id);
				checkError(gson,res);
				Worktime[] schedule = gson.fromJson(res, Worktime[].class);
				mDb.insertWorktimes(schedule);
				sCurrOp = 26;
			}
			if(sCurrOp==26){// POBIERANIE TARGETOW
				
				if(sProjects.length>0){
					// res first holds the URL being built; projects 5 and 9 with targets give
					// ...&project[]=5&project[]=9, and no request is made when no project has
					// targets.
					res = mUrl + "?f=GetTargetsEval&ph="+sCurrentUser.id;
					boolean isNecessary = false;
					for(Project proj:sProjects){
						if(proj.options.hasTargets){
							isNecessary = true;
							res+="&project[]="+proj.id;
						}
					}
					if(isNecessary){
						sendProgressMessage();
						res = loadFromServer(res);
						checkError(gson,res);
						
						TargetsPack tp = gson.fromJson(res, TargetsPack.class);
						mDb.insertTargets(tp.targets);
						mDb.insertTargetsMessage(tp.message);
					}
				}
				sCurrOp = 27;
			}
			if(sCurrOp==27){
				if(!App.isCompanyLogoSet()||sCurrentUser.reload_logo){// POBIERANIE LOGO FIRMY JEZELI NIE BYLO WCZESNIEJ ZALADOWANE LUB RELOAD LOGO FLAGA
					sendProgressMessage();
					
					// The PNG goes to app-private storage and a failure here aborts the sync; the
					// optional PCX copy below ignores its own errors.
					loadImage(App.getMainUrl()+sCurrentUser.logo_url, mContext.openFileOutput("company_logo.png", Context.MODE_PRIVATE));
					if(sCurrentUser.logo_pcx_url!=null){
						try{
							loadImage(App.getMainUrl()+sCurrentUser.logo_pcx_url, new FileOutputStream(new File(App.getAppFolder(),"company_logo.pcx")));
						}catch(Exception ee){
						}
					}
				}
				sCurrOp = 28;// KOMUNIKATY, PROMOCJE
			}
			if(sCurrOp==28){// KOMUNIKATY, PROMOCJE
				sendProgressMessage();
				// All promotions are removed before any download, so projects whose request yields
				// nothing end up with none.
				mDb.removeAllPromos();//czyszczenie promocji wszystkich projektow
				List<Integer> listOfProjectsWithPromo = mDb.getProjectIdsWithPromoEnabled();
				for(Integer projectId:listOfProjectsWithPromo){
					res = (mUrl + "?f=GetPromo&ph="+sCurrentUser.id);
					res+="&project="+projectId;
					res = loadFromServer(res);
					// Error code 2 is tolerated here; its error object then fails to parse as an
					// array and is skipped.
					checkError(gson,res,true);//nie uwzgledniamy bledu 2
					Promo[] promo = null;
					// Parse failures are swallowed, leaving promo null and nothing inserted for
					// that project.
					try{//nie zawsze moze byc array
						promo = gson.fromJson(res, Promo[].class);
					}catch(Exception e){ 
					}
					if(promo!=null&&promo.length>0){
						mDb.insertPromosForProject(projectId, promo);//promocje dla projektu
					}
				}
				sCurrOp = 29;// KOMUNIKATY
			}
			if(sCurrOp==29){// KOMUNIKATY
				sendProgressMessage();
				// Locally confirmed messages are read before the new messages are inserted and
				// then confirmed again by target id, but only when the server returned at least
				// one message.
				SimpleMessage[] confirmedTargetIds = mDb.getSimpleConfirmedMessagesCursor();
				res = (mUrl + "?f=GetMessages&ph="+sCurrentUser.id+"&notMarkAsRead=1");
				res = loadFromServer(res);
				checkError(gson,res,true);//nie uwzgledniamy bledu 2
				NewMessage[] msgs = null;
				try{
					msgs = gson.fromJson(res, NewMessage[].class);
				}catch(Exception e){
				}
				if(msgs!=null&&msgs.length>0){
					mDb.insertMessages(msgs);
					if(confirmedTargetIds!=null&&confirmedTargetIds.length>0){
						for(int i=0;i<confirmedTargetIds.length;i++){
							final SimpleMessage confiremedMsg = confirmedTargetIds[i];
							mDb.setMessageConfirmByTargetId(confiremedMsg.id_messenger_targets);
						}
					}
				}
				sCurrOp = 30;// USER FILES
			}
			if(sCurrOp==30){// USER FILES
				sendProgressMessage();
				
				// All stored user files are cleared first, so projects that return none have no
				// files afterwards.
				mDb.clearUserFiles();
				int i=0;
				int prLength = sProjects.length;
				for(Project proj: sProjects){//pliki dla kazdego projektu
					if(prLength>1){
						sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
					}
					res = loadFromServer(mUrl + "?f=GetRepoFiles&project="+proj.id);
					checkError(gson,res);
					
					UserFile[] userFiles = null;
					// A reply that does not parse as an array is only printed; the project is
					// skipped and the loop continues.
					try{
						userFiles = gson.fromJson(res, UserFile[].class);
					}catch(Exception e){
						e.printStackTrace();
					}
					if(userFiles!=null&&userFiles.length>0){
						mDb.insertUserFiles(userFiles);
					}
					i++;
					
				}
				Log.e("files", "size "+mDb.getUserFiles().length);
				
				sCurrOp = 31;// REPORTS TO FIX
			}
			
			if(sCurrOp==31){// RAPORTY DO POPRAWY
				sendProgressMessage();
				res = loadFromServer(mUrl + "?f=GetReportsToFix&ph="+sCurrentUser.id);
				checkError(gson,res);
				
				VisitReport[] toFix = gson.fromJson(res, VisitReport[].class);
				
				// Reports are stored first, then their questions, products, POS and gratis rows
				// are stored separately, each tagged with the report id.
				mDb.insertVisitReportsToCorrect(toFix);
				
				for(VisitReport vr : toFix){
					
					if(vr.questions!=null &&vr.questions.size()>0){
						for(Question q :vr.questions){
							
							// The same copy-answer rule as in loadQuestions is applied to
							// questions of reports to fix.
							if(q.special_type == 1 && q.question_for == 4){
								q.copy_answer = true;
							}

							q.id_report = vr.id_report;
							
							mDb.insertQuestion(vr.id_project, q);
							
						}
					}
					
					
					if(vr.products!=null && vr.products.size()>0){
						for(Product prod : vr.products){
							//pobieramy img 
							if(prod.img!=null){
								//download img of product if new
								File file;
								try {
									file = createProductImageFile(prod.id, prod.img_mtime);
									if(!file.exists()){
										deleteProductImageFile(prod.id);
										loadImage(prod.img, new FileOutputStream(file));
									}
									String uri = file.getName();
									prod.imgFileName = uri;
									
								} catch (Exception e) {
									prod.imgFileName = null;
									mDb.logErr("! Sync - "+ExceptionHelper.className(e)+" - "+OPERATIONS[sCurrOp]+", błąd pobierania zdjęcia do produktu "+prod.id+" z adresu "+prod.img+": "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
								}
							}else{
								deleteProductImageFile(prod.id);
							}
							
							// Every product gets the report id, whether or not its image download
							// succeeded.
							prod.id_report = vr.id_report;
						}
						mDb.insertReportProducts(vr.id_project, vr.products);
					}

					if(vr.pos!=null && vr.pos.size()>0){
						
						for(Pos pos : vr.pos)
							pos.id_report = vr.id_report;
							
						mDb.insertReportPoses(vr.id_project,vr.pos);
					}
					
					if(vr.gratis!=null && vr.gratis.size()>0){
						for(Gratis gra : vr.gratis)
							gra.id_report = vr.id_report;
						mDb.insertReportGratises(vr.id_project, vr.gratis);
					}
					
				}
				
				// Answers already given in reports are fetched in one request for the user and
				// written back into the answer tables, with photos downloaded where an answer
				// refers to an image.
				res = loadFromServer(mUrl + "?f=GetProjectReportAnswers&ph="+sCurrentUser.id);
				checkError(gson,res);
				
				ReportAnswer[] answers = gson.fromJson(res, ReportAnswer[].class);
				
				for(ReportAnswer answer :answers){
					
					// Groups downloaded photos by question part key; it is reused for the product,
					// gratis and POS sections and cleared between them.
					Map<String, List<Photo>> photos = new HashMap<String, List<Photo>>();
					
					for(ReportQuestion question : answer.question){
						
						// Key format questions_<question_id>_<answer_id>, for example
						// questions_12_3; products, gratis and POS use the same form with their
						// own prefix.
						String questionPart = "questions_"+question.question_id+"_"+question.answer_id;
						
						// An answer text containing "image/" is treated as a server path to a
						// photo rather than as a text answer.
						if(question.answer_text != null &&
								question.answer_text.length()>0 &&
								question.answer_text.contains("image/")){
							// to jest zdjecie
							
							String partFileName = question.answer_text.substring(question.answer_text.lastIndexOf("/") + 1);//file_20180911-113033110_1536656694.png
							
							String localUrl = App.getAppProdImgFolder()+"/"+partFileName;
							// The server file URL is mUrl with "api/get.php" removed, followed by
							// the relative path from the answer; the local copy keeps the file
							// name after the last slash.
							String serverUrl = mUrl.replace("api/get.php", "")+question.answer_text;
							
							Log.e("PHOTO", "localUrl: "+localUrl+ " serverUrl:"+serverUrl);
							
							try {
								File file = new File(localUrl);
								loadImage(serverUrl, new FileOutputStream(file));
								
								// A photo answer is stored with null text, and the answer row is
								// written only after the download succeeds.
								mDb.insertUpdateSimpleGeneralAnswers(
										answer.project_id, 
										answer.localization_id, 
										question.question_id, 
										question.answer_id, 
										null, 
										answer.id_report, 
										question.id_photo,
										question.org_id); 
								
								Photo photo = new Photo(localUrl, "", question.id_photo, question.org_id);
								
								if(photos.containsKey(questionPart)){
									photos.get(questionPart).add(photo);
								}else{
									List<Photo> photoList = new ArrayList<>();
									photoList.add(photo);
									photos.put(questionPart, photoList);
								}
								
							} catch (Exception e) {
								// A failed download skips both the answer row and the photo for
								// that question; the loop goes on.
								continue;
							}
							
						}else{
							// nie jest zdjeciem
							mDb.insertUpdateSimpleGeneralAnswers(
									answer.project_id, 
									answer.localization_id, 
									question.question_id, 
									question.answer_id, 
									question.answer_text, 
									answer.id_report, 
									question.id_photo,
									question.org_id);
						}
					}
					
					// przetwarzamy zdjecia pytan
					if(photos.size()>0){
						// Photos are stored once per key, so several photos of one question land
						// in a single insertPhotosAsOriginal call.
						Set<String> keys = photos.keySet();
						
						for(String key : keys){
							mDb.insertPhotosAsOriginal(
									answer.project_id, 
									answer.localization_id, 
									answer.id_report, 
									key,
									photos.get(key));
						}
					}
					
					// teraz przetwarzamy zdjecie
					
					List<Photo> photoList = new ArrayList<>();;
					
					// Report-level photos that are not tied to a question are collected in a list
					// and stored with an empty key.
					for(ReportPhoto repPhoto : answer.photo){
						if(repPhoto.answer_text != null &&
								repPhoto.answer_text.length()>0 &&
								repPhoto.answer_text.contains("image/")){
							
							String partFileName = repPhoto.answer_text.substring(repPhoto.answer_text.lastIndexOf("/") + 1);//file_20180911-113033110_1536656694.png
							
							String localUrl = App.getAppProdImgFolder()+"/"+partFileName;
							String serverUrl = mUrl.replace("api/get.php", "")+repPhoto.answer_text;
							
							Log.e("PHOTO", "localUrl: "+localUrl+ " serverUrl:"+serverUrl);
							
							try {
								File file = new File(localUrl);
								loadImage(serverUrl, new FileOutputStream(file));
								
								Photo photo = new Photo(localUrl, "", repPhoto.id_photo, repPhoto.org_id);
								photoList.add(photo);
								
								
							} catch (Exception e) {
								continue;
							}
							
							
							
						}
					}
					if(photoList.size()>0){
						mDb.insertPhotosAsOriginal(answer.project_id, answer.localization_id, answer.id_report, "", photoList);
					}
					
					// Cleared so that question photos are not stored again under the product
					// section.
					photos.clear();
					
					// teraz produkty
					
					for(ReportProduct repProd : answer.product){
						
						// Product answers follow the same photo-or-text rule as the question
						// answers above, with product-level keys and insert methods.
						String productPart = "products_"+repProd.question_id+"_"+repProd.product_id;
						
						if(repProd.answer_text != null &&
								repProd.answer_text.length()>0 &&
								repProd.answer_text.contains("image/")){
							// to jest zdjecie
							
							String partFileName = repProd.answer_text.substring(repProd.answer_text.lastIndexOf("/") + 1);//file_20180911-113033110_1536656694.png
							
							String localUrl = App.getAppProdImgFolder()+"/"+partFileName;
							String serverUrl = mUrl.replace("api/get.php", "")+repProd.answer_text;
							
							Log.e("PHOTO", "localUrl: "+localUrl+ " serverUrl:"+serverUrl);
							
							try {
								File file = new File(localUrl);
								loadImage(serverUrl, new FileOutputStream(file));
								
								mDb.insertUpdateSimpleProductQtyAndAnswers(
										answer.project_id, 
										answer.localization_id, 
										repProd.product_id, 
										repProd.question_id, 
										repProd.answer_id, 
										null, 
										answer.id_report,
										repProd.id_photo,
										repProd.org_id);
								
								Photo photo = new Photo(localUrl, "", repProd.id_photo, repProd.org_id);
								
								if(photos.containsKey(productPart)){
									photos.get(productPart).add(photo);
								}else{
									List<Photo> productPhoto = new ArrayList<>();
									productPhoto.add(photo);
									photos.put(productPart, productPhoto);
								}
								
							} catch (Exception e) {
								continue;
							}
							
						}else{
							// nie jest zdjeciem
							mDb.insertUpdateSimpleProductQtyAndAnswers(
									answer.project_id, 
									answer.localization_id, 
									repProd.product_id, 
									repProd.question_id, 
									repProd.answer_id, 
									repProd.answer_text, 
									answer.id_report,
									repProd.id_photo,
									repProd.org_id);
						}
						
					}
					
					// przetwarzamy zdjecie
					if(photos.size()>0){
						Set<String> keys = photos.keySet();
						
						for(String key : keys){
							mDb.insertPhotosAsOriginal(
									answer.project_id, 
									answer.localization_id, 
									answer.id_report, 
									key,
									photos.get(key));
						}
					}
					
					photos.clear();
					
					// teraz gratisy
					
					for(ReportGratis repGrat : answer.gratis){
						
						// Gratis answers use the same rule with gratis_ keys.
						String gratisPart = "gratis_"+repGrat.question_id+"_"+repGrat.gratis_id;
						
						if(repGrat.answer_text != null &&
								repGrat.answer_text.length()>0 &&
								repGrat.answer_text.contains("image/")){
							// to jest zdjecie
							
							String partFileName = repGrat.answer_text.substring(repGrat.answer_text.lastIndexOf("/") + 1);//file_20180911-113033110_1536656694.png
							
							String localUrl = App.getAppProdImgFolder()+"/"+partFileName;
							String serverUrl = mUrl.replace("api/get.php", "")+repGrat.answer_text;
							
							Log.e("PHOTO", "localUrl: "+localUrl+ " serverUrl:"+serverUrl);
							
							try {
								File file = new File(localUrl);
								loadImage(serverUrl, new FileOutputStream(file));
								
								mDb.insertUpdateSimpleGratisQtyAndAnswers(
										answer.project_id, 
										answer.localization_id, 
										repGrat.gratis_id, 
										repGrat.question_id, 
										repGrat.answer_id, 
										null, 
										answer.id_report,
										repGrat.id_photo,
										repGrat.org_id);
								
								Photo photo = new Photo(localUrl, "", repGrat.id_photo, repGrat.org_id);
								
								if(photos.containsKey(gratisPart)){
									photos.get(gratisPart).add(photo);
								}else{
									List<Photo> gratisPhoto = new ArrayList<>();
									gratisPhoto.add(photo);
									photos.put(gratisPart, gratisPhoto);
								}
								
								
							} catch (Exception e) {
								continue;
							}
							
						}else{
							// nie jest zdjeciem
							mDb.insertUpdateSimpleGratisQtyAndAnswers(
									answer.project_id, 
									answer.localization_id, 
									repGrat.gratis_id, 
									repGrat.question_id, 
									repGrat.answer_id, 
									repGrat.answer_text, 
									answer.id_report,
									repGrat.id_photo,
									repGrat.org_id);
						}
						
					}
					
					// przetwarzamy zdjecie
					if(photos.size()>0){
						Set<String> keys = photos.keySet();
						
						for(String key : keys){
							mDb.insertPhotosAsOriginal(
									answer.project_id, 
									answer.localization_id, 
									answer.id_report, 
									key,
									photos.get(key));
						}
					}
					
					photos.clear();
					
					// teraz pos
					
					for(ReportPOS repPos : answer.pos){
						
						// POS answers use the same rule with pos_ keys.
						String posPart = "pos_"+repPos.question_id+"_"+repPos.pos_id;
						
						if(repPos.answer_text != null &&
								repPos.answer_text.length()>0 &&
								repPos.answer_text.contains("image/")){
							// to jest zdjecie
							
							String partFileName = repPos.answer_text.substring(repPos.answer_text.lastIndexOf("/") + 1);//file_20180911-113033110_1536656694.png
							
							String localUrl = App.getAppProdImgFolder()+"/"+partFileName;
							String serverUrl = mUrl.replace("api/get.php", "")+repPos.answer_text;
							
							Log.e("PHOTO", "localUrl: "+localUrl+ " serverUrl:"+serverUrl);
							
							try {
								File file = new File(localUrl);
								loadImage(serverUrl, new FileOutputStream(file));
								
								mDb.insertUpdateSimplePosQtyAndAnswers(
										answer.project_id, 
										answer.localization_id, 
										repPos.pos_id, 
										repPos.question_id, 
										repPos.answer_id, 
										null, 
										answer.id_report,
										repPos.id_photo,
										repPos.org_id);
								
								Photo photo = new Photo(localUrl, "", repPos.id_photo, repPos.org_id);
								
								if(photos.containsKey(posPart)){
									photos.get(posPart).add(photo);
								}else{
									List<Photo> posPhotos = new ArrayList<>();
									posPhotos.add(photo);
									photos.put(posPart, posPhotos);
								}
								
								
							} catch (Exception e) {
								continue;
							}
							
						}else{
							// nie jest zdjeciem
							mDb.insertUpdateSimplePosQtyAndAnswers(
									answer.project_id, 
									answer.localization_id, 
									repPos.pos_id, 
									repPos.question_id, 
									repPos.answer_id, 
									repPos.answer_text, 
									answer.id_report,
									repPos.id_photo,
									repPos.org_id);
						}
						
					}
					
					// przetwarzamy zdjecie
					if(photos.size()>0){
						Set<String> keys = photos.keySet();
						
						for(String key : keys){
							mDb.insertPhotosAsOriginal(
									answer.project_id, 
									answer.localization_id, 
									answer.id_report, 
									key,
									photos.get(key));
						}
					}
					
					
					
				}
				Log.e("tag", "tag");

				sCurrOp = 32;// Pobranie produktowych progow sprzedazowych po zalogowaniu( progi sprzedazowe dla must hit products )
			}
			if(sCurrOp==32){// Pobranie produktowych progow sprzedazowych po zalogowaniu( progi sprzedazowe dla must hit products )
				sendProgressMessage();

				int i=0;
				int prLength = sProjects.length;
				for(Project proj: sProjects){
					if(prLength>1){
						sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
					}
					// Thresholds are fetched only when products summary is on and its type is 2.
					if(proj.options.products_summary){//Progi spzedazowe must produktow
						if(proj.options.products_summary_type == 2){
							res = loadFromServer(mUrl + "?f=GetMustProductsThresholds&project_id="+proj.id);
							checkError(gson,res);
							// A TypeToken is needed because Gson cannot infer the element type of
							// a generic list from a class literal.
							List<LocalizationThresholds> locationThresholdsList = gson.fromJson(
									res, new TypeToken<ArrayList<LocalizationThresholds>>() {}.getType());
							mDb.insertProductsThresholds(proj.id, locationThresholdsList);
						}
					}
					i++;
				}
			}
			// Reached only when every scheduled step has finished; shared visit open times are
			// cleared before MSG_OK is posted.
			App.clearAllSharedVisitsOpenTime();
			msg = Message.obtain();
			msg.what = MSG_OK;
			mExtHandler.sendMessage(msg);
			return;
		} catch (NoProjectsException e) {
			// NoProjectsException is caught before the generic Exception so it keeps its own
			// result code.
			result = NO_PROJECTS_ERROR;
			mDb.logErr("! Sync - "+ExceptionHelper.className(e)+" - "
					+OPERATIONS[sCurrOp]+" : "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
		} catch (AuthenticationException e) {
			Log.v("yar","AuthenticationException");
			result = LOGON_ERROR;
		} catch (IOException e) {
			Log.v("yar","IOException");
			// Network failures and non-200 responses from loadFromServer and loadImage end here.
			result = CONNECTION_ERROR;
		} catch (JsonParseException e) {
			Log.v("yar","JsonParseException");
			mDb.logErr("! Sync - blad serwera, lub JsonParseException - "+OPERATIONS[sCurrOp]+" : "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e));
			// Includes server error replies, which checkError reports as JsonParseException.
			result = SERVER_ERROR;
		} catch (SQLiteConstraintException e) {
			Log.v("yar","SQLiteConstraintException "+Log.getStackTraceString(e));
			// Listed before the generic catch so that constraint failures outside step 21 map to
			// DATA_ERROR without a log entry.
			result = DATA_ERROR;
		} catch(Exception e){
			Log.v("yar","Exception "+Log.getStackTraceString(e));
			// Everything else is DATA_ERROR unless the login step saw a new APK link.
			if(mNewVersionExists){
				result = NEW_VERSION;
				mDb.log(LogEntry.TYPE_FETCHING_NEW_APP_VERSION);
			}else{
				mDb.logErr("! Sync - "+ExceptionHelper.className(e)+" - "
					+OPERATIONS[sCurrOp]+" : "+e.getMessage()+" - "+ExceptionHelper.stackTraceText(e)+" - "
								+ExceptionHelper.stackTraceText(e));
				result = DATA_ERROR;
			}
		} 
		// sCurrOp is not reset, so the failed step is the resume point for the next loader.
		msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = result;
		mExtHandler.sendMessage(msg);
	}
	
	
	/**
	 * Fetches questions for every project in sProjects; with reloadAll true it ignores mtime and
	 * deletes the stored questions of each project just before inserting the new list.
	 */
	private void loadQuestions(boolean reloadAll) throws Exception{
		final Gson gson = new Gson();
		sendProgressMessage();
		int i=0;
		int prLength = sProjects.length;
		for(Project proj:sProjects){
			if(prLength>1){
				sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(i*100f/prLength)+"%)");
			}
			long lastSyncTime = ((proj.options.reloadLists||mNewUser||reloadAll)?0:sTimestamp);
			String res = loadFromServer(mUrl + "?f=GetQuestions&new=1&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+(lastSyncTime));
			checkError(gson,res);
			
			Question[] questions = gson.fromJson(res, Question[].class);
			//auto-kopiowanie odpowiedzi
			for(Question q : questions){
				// Marks questions with special_type 1 and question_for 4 so their answers are
				// copied automatically.
				if(q.special_type==1&&q.question_for==4){//copy_product_answer
					q.copy_answer=true;
				}
			}
			// The delete happens after the download and parse, so a failed request leaves the old
			// questions in place.
			if(reloadAll){
				mDb.deleteQuestions(proj.id);
			}
			mDb.insertQuestions(proj.id, questions);
			i++;
		}
	}

	/**
	 * Fetches initial question answers per project in pages. The first request returns the page
	 * count, then pages 1 to answers_pages are inserted; with reloadAll the stored answers are
	 * deleted before the download.
	 */
	private void loadQuestionAnswers(boolean reloadAll) throws Exception{
		final Gson gson = new Gson();
		sendProgressMessage();
		int i=0;
		int prLength = sProjects.length;
		for(Project proj:sProjects){
			long lastSyncTime = ((proj.options.reloadLists || mNewUser || reloadAll)?0:sTimestamp);
			// Unlike loadQuestions, the delete comes before the requests, so a failure here leaves
			// the project with no answers until the step succeeds.
			if(reloadAll){
				mDb.deleteQuestionAnswers(proj.id);
			}
			String res = loadFromServer(mUrl + "?f=GetQuestionAnswersPages&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+lastSyncTime);
			checkError(gson,res);
			PagesAnswers pagesAnswers = gson.fromJson(res, PagesAnswers.class);
			if(pagesAnswers ==null){
				throw new Exception("Brak AnswersPages (AnswersPages==null)");
			}
			// With 4 pages and one project, pages report 25%, 50%, 75% and 100%; zero pages sends
			// no page requests.
			for(int j=1; j<=pagesAnswers.answers_pages; j++){
				if(prLength>1){
					sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+i+"/"+prLength+" "+(int)(j*100f/pagesAnswers.answers_pages)+"%)");//oznaczenie pytan SZCZEGOLOWO
				}else{
					sendMessage("Ładuję "+OPERATIONS[sCurrOp]+" ("+(int)(j*100f/pagesAnswers.answers_pages)+"%)");
				}
				res = loadFromServer(mUrl + "?f=GetQuestionAnswers&page="+j+"&project="+proj.id+"&ph="+sCurrentUser.id+"&mtime="+lastSyncTime);
				checkError(gson,res);

				QuestionInitialAnswer[] answers = gson.fromJson(res, QuestionInitialAnswer[].class);
				mDb.insertQuestionAnswers(proj.id, answers);
			}
			i++;
		}
	}
	//ponizej loadFromServer jest dokleiny parametr do url, klucz sesji i grzebanie z cookie
	private String loadFromServer(String url) throws Exception {
		// Sends a GET with the current session id and cookie and returns the whole UTF-8 body. The
		// session id is appended with ? or & depending on whether the URL already has a query;
		// before the first login nothing is added.
		if(sCurrentUser!=null){
			if(sCurrentUser.session_id!=null){
				if(url.contains("?"))
					url+="&session_id="+sCurrentUser.session_id;
				else
					url+="?session_id="+sCurrentUser.session_id;
			}
		}
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts are 30 seconds; expiry surfaces as an IOException and so as
			// CONNECTION_ERROR.
			urlConnection.setConnectTimeout(CONN_TIMEOUT_MILLIS);
			urlConnection.setReadTimeout(CONN_TIMEOUT_MILLIS);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			if(sCookie!=null&&sCookie.length()>0){
				urlConnection.setRequestProperty("Cookie", sCookie);
			}
			final int responseCode = urlConnection.getResponseCode();
			// Any status other than 200 becomes an IOException, which run() reports as
			// CONNECTION_ERROR.
			if(responseCode != HttpURLConnection.HTTP_OK){
				throw new IOException("HTTP response code: " + responseCode);
			}
			final InputStream inputStream = urlConnection.getInputStream();
			final Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			char[] buf = new char[1024];
			final StringBuilder responseBuilder = new StringBuilder();
			int count;
			// Reads until read() returns -1; a count of 0 appends nothing and the loop continues.
			do{
				count = reader.read(buf, 0, 1024);
				if(count>0)
					responseBuilder.append(buf, 0 ,count);
			}
			while(count>=0);
			reader.close();
			inputStream.close();
			final String responseString = responseBuilder.toString();
			// Only a non-empty Set-Cookie replaces the stored cookie, so responses without one
			// keep the session cookie.
			final String setCookie = urlConnection.getHeaderField("set-cookie");
			if(setCookie!=null&&setCookie.length()>0){
				sCookie = setCookie;
			}
			return responseString;
		}
		finally{
			if(urlConnection!=null)
				urlConnection.disconnect();

		}
	}
	/**
	 * Downloads url into output and closes output after a successful copy. It sends neither
	 * session id nor cookie, and uses twice the normal timeouts, 60 seconds.
	 */
	private void loadImage(String url, FileOutputStream output) throws Exception{
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(CONN_TIMEOUT_MILLIS*2);
			urlConnection.setReadTimeout(CONN_TIMEOUT_MILLIS*2);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			
			final int responseCode = urlConnection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK){
				throw new IOException("HTTP response code: " + responseCode);
			}
			final InputStream inputStream = urlConnection.getInputStream();
			int count;
			byte[] buf = new byte[1024];
			do{
				count = inputStream.read(buf, 0, 1024);
				if(count>0)
					output.write(buf,0,count);
			}
			while(count>=0);
			inputStream.close();
			output.flush();
		}
		finally{
			if(urlConnection!=null)
				urlConnection.disconnect();

		}
		if(output!=null){
			output.close();
		}
	}
	/**
	 * produktImg+id+_+lastChangesImg.jpg
	 * */
	private File createProductImageFile(int id_product, long img_mtime){
		File folder = new File(App.getAppProdImgFolder());
		// Only builds the path; the file exists only if an earlier download created it, which
		// callers test with exists().
		String fileName = "productImg"+id_product+"_"+img_mtime+".jpg";
		return new File(folder, fileName);
	}
	/**
	 * produktImg+id+_+lastChangesImg.jpg
	 * */
	private void deleteProductImageFile(int id_product){
		final File folder = new File(App.getAppProdImgFolder());
		// The underscore after the id keeps product 42 from matching files of product 421, since
		// only names starting productImg42_ match.
		final Pattern pattern = Pattern.compile("productImg"+id_product+"_.*");
		final File[] todelete = folder.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pattern.matcher(pathname.getName()).matches();
			}
		});
		// listFiles returns null when the folder is missing or unreadable, in which case nothing
		// is deleted.
		if(todelete!=null){
			for(File delement:todelete){
				if(delement.isFile()){
					delement.delete();
				}
			}
		}
	}
	/**
	 * Thrown when step 11 receives no projects and mapped to NO_PROJECTS_ERROR.
	 */
	private class NoProjectsException extends Exception {
		private static final long serialVersionUID = 1L;
		public NoProjectsException(final String message){
			super(message);
		}
	}
}
