package com.lorrilia.techanywhere;
import android.os.Environment;
import android.util.Log;
import com.lorrilia.zip.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;

import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dbxchangeRequests
{
	private final String url;
	public String lastErrorMessage;
	
	
	public boolean getRevisionLevelInformation() throws JSONException, UnsupportedEncodingException
	{
		// make a request to the server, using application version number so easier to determine 
		// if update needed.		
		JSONObject rootObject = new JSONObject();
		JSONArray requestFunctions = new JSONArray();
		JSONObject withObject = new JSONObject();
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("dateQualifier", "");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		
		requestFunctions.put("returnAndroidVersion");
		
		rootObject.put("with", withObject);
		rootObject.put("call", requestFunctions);
			
		String payLoad = "payload=";
		
		// we will need this for the send
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		JSONObject buildInformationJSONObject;
		
		try
		{
			String responseStr = "";
			//send the request and get the response
			responseStr = DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
			
			// create json objet
			buildInformationJSONObject= new JSONObject(responseStr);
			
			// look at the server major version number
			String serverVersionInfo = buildInformationJSONObject.getJSONObject("with").getJSONObject("returnAndroidVersion").getString("expected_version");			
			// now remove the dots
			serverVersionInfo = serverVersionInfo.replaceAll("\\.", "");
			
			// major version followed by datastore version
			String clientVersionInfo = "4.4064";
			clientVersionInfo = clientVersionInfo.replaceAll("\\.", "");
			
			int serverVersionAsInt = Integer.parseInt(serverVersionInfo);
			int clientVersionAsInt = Integer.parseInt(clientVersionInfo);
			
			if(serverVersionAsInt == clientVersionAsInt)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			Log.d("TA: Errors", "Error in sending request for revision level information");
			lastErrorMessage = "Error in sending request for revision level information";
			return false;
		}
		
	}
	public boolean downloadCustomFiles(boolean ignoreZipFileExisting)
	{
		//here we need to get FTP information from configs table.  That has client number, ftp_host, ftp_username, and ftp_password.
		//well be downloading customFiles.zip
		AndroidFile fileObj = new AndroidFileImpl();
		if(!fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp"))
		{
			fileObj.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp");
		}
		
        File mediaNoFile = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/.nomedia"); 
        if (!mediaNoFile.exists())
        {
        	try
        	{
        		 mediaNoFile.createNewFile();
        	}
        	catch(IOException e)
        	{
        		e.printStackTrace();
        	}
        }
		
		if(fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+
								"/lorrilia/TechAnywhere/Temp/customFiles")
			&& !ignoreZipFileExisting)
		{
			//already have files, nothing to download
			return true;
		}
		
		JSONObject configJSON = TechAnywhereDroid.configs;
		String clientNumber, server, username, password, installFile, ftpdir, fileName;
		try
		{
			clientNumber = configJSON.getString("configDBClientNumber");
			server = configJSON.getString("configFTPHost");
			username = configJSON.getString("configFTPUsername");
			password = configJSON.getString("configFTPPassword");			
		}
		catch(JSONException e)
		{
			lastErrorMessage = "Error in configs - missing client number or FTP settings.  Please contact technical support";
			e.printStackTrace();
			return false;
		}
		
		ftpdir = clientNumber;
		installFile = "customFiles.zip";
		fileName = ftpdir + "/" + installFile;
		String ftpFilePath = fileName;
		String localFilePath = Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/customFiles.zip";
		
		
		FTPClient fptClient = new FTPClient();
		
		try
		{
			fptClient.connect(server);
			
			if(fptClient.login(username, password))
			{
				fptClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				
				fptClient.enterLocalPassiveMode();
				
				FileOutputStream outputStream = new FileOutputStream(localFilePath);
				fptClient.retrieveFile(ftpFilePath, outputStream);
			}
			else
			{
				return false;
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		//unzip the download and then delete the zip
		//make sure that copy of zip file exists in directories
		if(fileObj.fileExists(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip"))
		{
			try
			{
				fileObj.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.d("TA: Errors", "Could not delete custom files folder. Error: " + e.toString());
			}
			
			Zip zip = new Zip();
			zip.shouldRun = true;
			String targetDirectory = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles/";
			String targetZipFile = Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip";
			try
			{
				fileObj.deleteFolderWithFilesInside(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}			
			fileObj.createDirectory(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			zip.unzip(targetDirectory, targetZipFile);
			File customFilesDir = new File(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles");
			createNoMediaFileForDirectory(customFilesDir);  
			fileObj.deleteFile(Environment.getExternalStorageDirectory().getPath()+"/lorrilia/TechAnywhere/Temp/customFiles.zip");
			
		}
		
		return true;
		
		
	}
	
	public String findSitesRequest(String sstId, String sstStreet, String sstCity, String sstState, String sstZip,
						boolean sstActive) throws UnsupportedEncodingException, Exception
	{
		
		 String clientSiteId, siteStreet, siteCity, siteState, siteZip;
		 
		 if(sstId.equals(""))
			 clientSiteId = "%";
		 else 
			 clientSiteId = sstId;
		 
		 if(sstStreet.equals(""))
			 siteStreet = "%";
		 else 
			 siteStreet = sstStreet;
		 
		 if(sstCity.equals(""))
			 siteCity = "%";
		 else
			 siteCity = sstCity;
		 
		 if(sstState.equals(""))
			 siteState = "%";
		 else
			 siteState = sstState;
		 
		 if(sstZip.equals(""))
			 siteZip = "%";
		 else
			 siteZip = sstZip;
		
		// let's create out json object
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		
		//load up the query_filter part of the with value
		//the same search text is used for both site id and site name
		withObjectQueryFilters.put("clntste_id", clientSiteId);
		withObjectQueryFilters.put("clntste_nme", clientSiteId);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_strt", siteStreet);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_cty", siteCity);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_stte", siteState);
		withObjectQueryFilters.put("clntste_addrss_shp_addrss_zp", siteZip);
		if(sstActive)
			withObjectQueryFilters.put("clntste_stts", "Active");
		else
			withObjectQueryFilters.put("clntste_stts", "%");
		
		requestProcedures.put("run_queries");
		queryListArray.put("site_listing_1");
		
		// load up our with object.
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("buildNumber", "013");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_listing_1_filters", withObjectQueryFilters);		
		
		// assign our request procedures and with object to root
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getSiteEquipmentForNewWO(String sstId) throws UnsupportedEncodingException, Exception 
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		
		//push the request procedure
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_list");
		
		//push our required with values
		withObjectQueryFilters.put("clntste_id", sstId);
		
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("majorVersionNumber", "4.4");
		withObject.put("buildNumber", "013");		
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	public String getOpeningCallScripts(String sstId, String eqId) throws UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		
		
		//push the request procedure
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_call_script_list");
		
		//push our required with values
		withObjectQueryFilters.put("clntste_id", sstId);
		withObjectQueryFilters.put("clntsteeqpmnt_id", eqId);
		
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");		
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_call_script_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");

		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	public String getSiteInformation(String stsId) throws Exception, UnsupportedEncodingException, JSONException
	{
		// Initial object and array creation
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();		
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();

		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_listing_all_1");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", stsId);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("expectedServerDatabaseRevisionLevel", "436");
		withObject.put("query_list", queryListArray);
		withObject.put("site_listing_all_1_filters", withObjectQueryFilters);

		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");		
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getWorkOrderHistoryForSite(String sstId) throws JSONException, UnsupportedEncodingException, Exception
	{
		// Begin Creating the pay load
		// This request is for a job history on the site level so this is pretty straight forward as all we
		// have to do is pass a site id.
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		// Make our request
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_all_equipment_wo_list");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", sstId);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_all_equipment_wo_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getWorkOrderHistoryForSite(String sstId, String eqId, String keyWord) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_wo_list");
		
		//set criteria for the query
		withObjectQueryFilters.put("clntste_id", sstId);
		withObjectQueryFilters.put("clntsteeqpmnt_id", eqId);
		withObjectQueryFilters.put("keyword", keyWord);
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_wo_list_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getEquipmentHistoryForWorkOrder(String woID) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObjectNotesQueryFilters = new JSONObject();
		JSONObject withObjectRecommendationQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("workOrderId", woID);
		withObjectRecommendationQueryFilters.put("workOrderId", woID);
		withObjectNotesQueryFilters.put("wrkordr_id", woID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_all_equipment_wo_history");
		queryListArray.put("site_all_equipment_wo_wphistory");
		queryListArray.put("site_all_equipment_wo_recommendations");
		queryListArray.put("retrieve_work_order_notes");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_all_equipment_wo_history_filters", withObjectQueryFilters);
		withObject.put("site_all_equipment_wo_wphistory_filters", withObjectQueryFilters);
		withObject.put("site_all_equipment_wo_recommendations_filters", withObjectRecommendationQueryFilters);
		withObject.put("retrieve_work_order_notes_filters", withObjectNotesQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getEquipmentHistoryForWorkOrder(String woID, String eqID, String eqRN) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();
		JSONObject withObjectRecommendationQueryFilters = new JSONObject();
		JSONObject withObjectNotesQueryFilters = new JSONObject();
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("workOrderId", woID);
		withObjectQueryFilters.put("clnsteeqpmnt_id", eqID);
		withObjectRecommendationQueryFilters.put("workOrderId", woID);
		withObjectRecommendationQueryFilters.put("clnsteeqpmnt_rn", eqRN);
		withObjectNotesQueryFilters.put("wrkordr_id", woID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("site_equipment_wo_history");
		queryListArray.put("site_equipment_wo_wphistory");
		queryListArray.put("site_equipment_wo_recommendations");
		queryListArray.put("retrieve_work_order_notes");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("site_equipment_wo_history_filters", withObjectQueryFilters);
		withObject.put("site_equipment_wo_wphistory_filters", withObjectQueryFilters);
		withObject.put("site_equipment_wo_recommendations_filters", withObjectRecommendationQueryFilters);
		withObject.put("retrieve_work_order_notes_filters", withObjectNotesQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");
	}
	
	public String getEquipmentListFromComponentSearch(String site_Id, String desc, String model, String serialNumber, String manufacturer, String itemID) throws UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("clntste_id", site_Id);
		withObjectQueryFilters.put("desc", desc);
		withObjectQueryFilters.put("model", model);
		withObjectQueryFilters.put("serialNumber", serialNumber);
		withObjectQueryFilters.put("manufacturer", manufacturer);
		withObjectQueryFilters.put("itemId", itemID);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("equipment_component_search");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("equipment_component_search_filters", withObjectQueryFilters);
		
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);

		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");		
	}
	
	public String lastPONumberForTechRequest(String prefix)throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONArray queryListArray = new JSONArray();
		JSONObject withObjectQueryFilters = new JSONObject();	
		JSONObject withObject = new JSONObject();
		
		withObjectQueryFilters.put("tech_prefix", prefix);
		
		requestProcedures.put("run_queries");
		
		//push the queries we need
		queryListArray.put("last_po_number");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", queryListArray);
		withObject.put("last_po_number_filters", withObjectQueryFilters);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	public String partLiveLookup(String partNumber) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		
		requestProcedures.put("rpcInventoryLiveLookup");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("partNumber", partNumber);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	public String retrieveLiveSiteInformation(String SiteID) throws JSONException, UnsupportedEncodingException, Exception
	{
		JSONObject rootObject = new JSONObject();		
		JSONObject withObjectFilters = new JSONObject();	
		JSONArray withProcedures = new JSONArray();
		JSONArray requestProcedures = new JSONArray();
		JSONObject withObject = new JSONObject();
		
		withObjectFilters.put("clntste_id", SiteID);
		
		requestProcedures.put("run_queries");
		//push the queries we need
		withProcedures.put("retrieve_live_site_info");
		
		//push our required with values
		withObject.put("tchncn_id", TechAnywhereDroid.TechnicianId);
		withObject.put("password", TechAnywhereDroid.TechnicianPassword);
		withObject.put("applicationName", "TechAndroid");
		withObject.put("expectedDatastoreVersion", "064");
		withObject.put("buildNumber", "013");
		withObject.put("query_list", withProcedures);
		withObject.put("retrieve_live_site_info_filters", withObjectFilters);
	
		//setup overall
		rootObject.put("with", withObject);
		rootObject.put("call", requestProcedures);
		
		//create the url data payload
		String payLoad = "payload=";
		String POSTdata = payLoad + URLEncoder.encode(rootObject.toString(), "UTF-8");
		
		return DroidHttpRequest.sendHttpRequest(url, POSTdata, "");	
	}
	
	private void createNoMediaFileForDirectory(File dir)
	{
		if (dir.isDirectory()) 
		{
			File mediaNoFile = new File(dir.getAbsolutePath() + "/.nomedia");
			if (!mediaNoFile.exists())
			{
				try
	        	{
	        		mediaNoFile.createNewFile();
	        	}
	        	catch(IOException e)
	        	{
	        		e.printStackTrace();
	        	}
			}

			File[] listFile = dir.listFiles();

			for (int i = 0; i < listFile.length; i++) 
			{
				if (listFile[i].isDirectory()) 
				{
					createNoMediaFileForDirectory(listFile[i]);
				}
			}
		}
	}
	
}
