/*
 * Fills a JSON page template and hands the resulting element array to PdfBuilder. The template
 * text comes from a local file or, if that file does not exist, from the app assets. It then goes
 * through three passes in a fixed order. First, single-pipe placeholders are filled from the
 * replacement map. Next, elements carrying an "sql" array are expanded into headings, cells or
 * sub-tables from SQLite query results, with buildDynamicChildren recursing for nested elements.
 * Last, triple-pipe placeholders, which the first pass masks, are filled in the serialized result.
 */
package com.lorrilia.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrilia.techanywhere.AndroidFile;
import com.lorrilia.techanywhere.AndroidFileImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfConverter {

	private AssetManager assetManager;
	/**
	 * Cached listing of the asset root, built on the first checkIfInAssets call and reused for the
	 * life of this instance.
	 */
	private List<String> mapList = null;
	
	/**
	 * Loads the template text, applies the static, dynamic and final substitution passes in that
	 * order, and passes the parsed array with the page options to PdfBuilder.buildPdfPage. Missing
	 * map keys and malformed JSON surface as JSONException.
	 */
	public void pdfConverter(Context context, String templateFileUrl, SQLiteDatabase db, JSONObject replacementMap, String pdfLocalUrl, String cssStyles, boolean toFile, String heading, boolean styleBorders) throws Exception {
		
		AndroidFile file = new AndroidFileImpl();
		String templateContents;
		
		if(!file.fileExists(templateFileUrl))
		{
			// The asset prefix depends on toFile: "old_" when false and "new_" when true. Only the
			// last path segment of templateFileUrl is used as the asset name.
			String templateFileName = "old_";
			if(toFile)
			{
				templateFileName = "new_";
			}
			InputStream fis;
			String[] urlArray = templateFileUrl.split("/");
			// A style-specific asset such as "new_[dark]page.json" (for cssStyles "dark") is
			// preferred; otherwise the plain "new_page.json" is opened.
			if(checkIfInAssets(context, templateFileName+"["+cssStyles+"]"+urlArray[urlArray.length-1]))
			{
				fis = context.getAssets().open(templateFileName+"["+cssStyles+"]"+urlArray[urlArray.length-1]);
			} else {
				fis = context.getAssets().open(templateFileName+urlArray[urlArray.length-1]);
			}
			StringBuffer fileContent = new StringBuffer("");
	        char[] buffer = new char[4096];
	        int read;
	        InputStreamReader reader = new InputStreamReader(fis);
	        try {
	            while ((read = reader.read(buffer)) != -1) {
	                fileContent.append(buffer, 0, read);
	            }
	        } finally {
	            reader.close();
	        }
	        templateContents = fileContent.toString();
		} else {
			templateContents = file.getFileContents(templateFileUrl);
		}
		
		// The static pass must run on the raw text, before JSON parsing, because its placeholders
		// may sit anywhere in the template.
		String staticVariablesAdded = removeStaticVariables(templateContents, replacementMap);
		
		JSONArray jArray = new JSONArray(staticVariablesAdded);
		jArray = removeDynamicVariables(jArray, db);
		// The final pass works on the re-serialized array, so it also reaches text produced by the
		// SQL expansion.
		JSONArray json = removeFinalVariables(jArray.toString(), replacementMap);

		PdfBuilder pdfBuilder = new PdfBuilder();
		pdfBuilder.buildPdfPage(pdfLocalUrl, json, heading, styleBorders);
	}

	public boolean checkIfInAssets(Context context, String checkFileName){
        // The asset list is fetched only once, so later calls reuse it whatever Context they pass.
        if(mapList == null){
            this.assetManager = context.getAssets();
            try {
                mapList = Arrays.asList(assetManager.list(""));
            } catch (IOException e) {

            }
        }

        return mapList.contains(checkFileName);
    }
	
	/**
	 * Replaces each "|key|" with replacementMap.getString(key). Double and triple pipes are masked
	 * as carets so they are not mistaken for delimiters. A key absent from the map throws
	 * JSONException.
	 */
	public static String removeStaticVariables(String templateContents, JSONObject replacementMap) throws JSONException
	{
		// Triple pipes are masked before double pipes; in the other order "|||" would become "^^|"
		// and leave a stray delimiter.
		templateContents = templateContents.replaceAll("\\|\\|\\|", "^^^").replaceAll("\\|\\|", "^^");

		boolean variablesFound = true;
		int i=0;
		// At most 75 distinct placeholders are handled, and each String.replace call fills every
		// copy of one placeholder. For example, "|title| |title|" takes a single iteration.
		while(variablesFound && i<75)
		{
			i++;
			
			int startIndex = templateContents.indexOf("|");
			if(startIndex==-1)
			{
				variablesFound = false;
				break;
			}

			int endIndex = templateContents.indexOf("|", startIndex+1);
			String value = templateContents.substring(startIndex, endIndex+1);
			// Any "||" inside the inserted value is masked too, so the restore step at the end
			// turns it back into "||" instead of it being parsed as delimiters.
			String replaceString = replacementMap.getString(value.replace("|", "")).replaceAll("\\|\\|", "^^");
			templateContents = templateContents.replace(value, replaceString);
		}
		
		// Restores the masked pipes, triple pipes first, so the final pass still finds its
		// "|||key|||" markers.
		return templateContents.replaceAll("\\^\\^\\^", "|||").replaceAll("\\^\\^", "||");
	}
	
	/**
	 * Builds a new array in which every element with an "sql" array is replaced by its expanded
	 * records, and elements without one are copied as they are.
	 */
	private JSONArray removeDynamicVariables(JSONArray templateArray, SQLiteDatabase db) throws JSONException	{
		JSONArray saveArray = new JSONArray();

		for(int hi=0; hi<templateArray.length(); hi++)
		{
			JSONObject elementObject = templateArray.getJSONObject(hi);
			// An appendix is kept only when its appendixCheck query returns at least one row.
			// Otherwise it is dropped entirely.
			if(elementObject.has("isAppendix") && elementObject.getBoolean("isAppendix"))
			{
				//says it is an appendix
				String checkSql = elementObject.getString("appendixCheck");

				boolean checkResult = false;
				Cursor checkCursor = db.rawQuery(checkSql, null);
				if(checkCursor.getCount() > 0)
				{
					checkResult = true;
				}
				checkCursor.close();

				if(checkResult) {
					//add it into the array
					JSONArray appendixArray =  elementObject.getJSONArray("appendix");

					JSONArray appendixJArray = new JSONArray();
					for(int hk=0; hk<appendixArray.length(); hk++) {
						JSONObject elementObject2 = appendixArray.getJSONObject(hk);

						removeDynamicVariables(appendixJArray, db, elementObject2);
					}

					// The rebuilt appendix object carries only isAppendix and the expanded
					// appendix array. Any other keys of the original element are not copied.
					JSONObject appendixObject = new JSONObject();
					appendixObject.put("isAppendix", true);
					appendixObject.put("appendix", appendixJArray);

					saveArray.put(appendixObject);
				}
			} else {
				removeDynamicVariables(saveArray, db, elementObject);
			}
		}

		return saveArray;
	}

	/**
	 * Fills "|||key|||" markers in serialized JSON text, up to 75 distinct keys, and then reparses
	 * the result.
	 */
	private JSONArray removeFinalVariables(String stringJson, JSONObject replacementMap) throws JSONException
	{
		boolean variablesFound = true;
		int i=0;
		while(variablesFound && i<75)
		{
			i++;
			
			int startIndex = stringJson.indexOf("|||");
			if(startIndex==-1)
			{
				variablesFound = false;
				break;
			}
			
			int endIndex = stringJson.indexOf("|||", startIndex+1);
			String value = stringJson.substring(startIndex, endIndex+3);
			// The key is taken from JSON text, so the escapes that serialization added are undone
			// first. For example, "|||a\/b|||" looks up "a/b". The value itself is inserted as raw
			// JSON text.
			String replaceString = replacementMap.getString(value.replace("\\/", "/").replace("\\\\", "\\").replace("|||", ""));
			stringJson = stringJson.replace(value, replaceString);
		}
		
		return new JSONArray(stringJson);
	}

	/**
	 * Expands one element at depth 0 when it has a non-null "sql" array and appends each resulting
	 * record to saveArray. Otherwise the element is appended unchanged.
	 */
	private void removeDynamicVariables(JSONArray saveArray, SQLiteDatabase db, JSONObject elementObject) throws JSONException
	{
		if(!elementObject.isNull("sql")) {
			JSONArray sqlArray = elementObject.getJSONArray("sql");
			JSONArray newArray = buildDynamicChildren(db, sqlArray, elementObject, 0);
			
			for(int qi = 0; qi < newArray.length(); qi ++)
			{
				saveArray.put(newArray.get(qi));
			}

		} else {
			saveArray.put(elementObject);
		}
	}
	
	/**
	 * Runs each query in sqlArray and turns the rows into child elements, using the element's
	 * child templates. Placeholders "^d,j,s^" take column s of the current row of query j at
	 * nesting depth d; for example, "^0,1,2^" is column 2 of the second top-level query. The
	 * result is one record, or in multipleTables mode one record per filled table.
	 */
	private JSONArray buildDynamicChildren(SQLiteDatabase db, JSONArray sqlArray, JSONObject curRecord, int elementCoord) throws JSONException
	{
		JSONArray saveElements = new JSONArray();
		
		// Works on a deep copy, so removing or replacing childrenElements never alters curRecord
		// or the caller's template.
		JSONObject templateRecord = new JSONObject(curRecord.toString());
		
		JSONArray nonHeadings= new JSONArray();
		JSONArray headings = new JSONArray();
		
		// In single-table mode the children are rebuilt from scratch and attached only once, at
		// the end.
		if(templateRecord.getJSONObject("style").isNull("multipleTables"))
		{
			//delete children
			templateRecord.remove("childrenElements");
		}
		
		boolean alternateHeadingOption = false;
		if(!templateRecord.getJSONObject("style").isNull("alternateHeadingsAndValues"))
		{
			alternateHeadingOption = templateRecord.getJSONObject("style").getBoolean("alternateHeadingsAndValues");
		}
				
		JSONArray childrenElements = curRecord.getJSONArray("childrenElements");
		JSONObject defaultCell = null;
		JSONObject defaultHeading = null;
		boolean addHeadingsFirst = false;
		JSONObject defaultTable = null;

		// Children are sorted by "type": "heading" entries seed the headings list, the three
		// default types become templates (the last one of each type wins), and all others become
		// per-row templates.
		for(int r=0; r<childrenElements.length(); r++)
		{
			JSONObject cur2Record = childrenElements.getJSONObject(r);

			if(cur2Record.getString("type").equals("heading"))
			{
				headings.put(cur2Record);
			} else if(cur2Record.getString("type").equals("defaultCell")) {
				defaultCell = cur2Record;
			} else if(cur2Record.getString("type").equals("defaultHeading")) {
				if (!cur2Record.isNull("alwaysShow")) {
					addHeadingsFirst = cur2Record.getBoolean("alwaysShow");
				}
				defaultHeading = cur2Record;
			} else if(cur2Record.getString("type").equals("defaultTable")) {
				defaultTable = cur2Record;
			} else {
				nonHeadings.put(cur2Record);
			}
		}
		
		// The per-row templates are kept as text so that caret placeholders can be replaced with
		// plain string operations; the text is reset after each row.
		String tempChildrenString = nonHeadings.toString();
		String childrenElementsString = tempChildrenString;
		
		for(int j = 0; j < sqlArray.length(); j ++)
		{
			Cursor testCursor = db.rawQuery(sqlArray.getString(j), null);

			// With alwaysShow, one heading per result column is added before any row, even if the
			// query returns no rows.
			if(addHeadingsFirst && !alternateHeadingOption)
			{
				String[] headingsArray = testCursor.getColumnNames();
				for(int t = 0; t < headingsArray.length; t++)
				{
					headings.put(new JSONObject(defaultHeading.toString().replace("^sqlHeading^", headingsArray[t])));
				}
			}
			
			// When defaultCell is present and columnCount mentions "sqlCount", columnCount is set
			// to the query's column count. Any other columnCount marks a fixed width, so a partly
			// filled last row gets padding after the loop.
			boolean noValues = false;
			if(defaultCell != null)
			{
				if(templateRecord.getJSONObject("style").getString("columnCount").contains("sqlCount"))
				{
					templateRecord.getJSONObject("style").remove("columnCount");
					templateRecord.getJSONObject("style").put("columnCount", testCursor.getColumnCount());
				} else {
					noValues = true;
				}
			} else if(defaultCell != null || defaultTable != null){
				noValues = true;
			}
			
			// With a default cell or table, the row width comes from the style's columnCount;
			// otherwise it is the query's column count.
			if (testCursor.moveToFirst()) {
				int expectedColCount = testCursor.getColumnCount();
				if(defaultCell != null || defaultTable != null)
				{
					expectedColCount = templateRecord.getJSONObject("style").getInt("columnCount");
				}
				int specialIndexCol = -1;
				if(!templateRecord.getJSONObject("style").isNull("specialIndex"))
				{
					specialIndexCol = templateRecord.getJSONObject("style").getInt("specialIndex");
				}
				
				//goes through each row of test request
				if(testCursor.getString(0)!=null)
				{
					// cycle through each row and add to prep json to be saved
					int actualColumnCount = expectedColCount;
					// actualColumnCount starts equal to expectedColCount, so in multipleTables
					// mode the first row also opens a fresh table and discards any collected
					// headings.
					while (!testCursor.isAfterLast())
					{
						if(!templateRecord.getJSONObject("style").isNull("multipleTables") && expectedColCount == actualColumnCount)
						{
							//delete children
							headings = new JSONArray();
							
							templateRecord.remove("childrenElements");
							actualColumnCount = 0;
						}
						
						// A non-empty value in the special-index column starts a new section. A
						// blank cell closes a part-filled row, the special index cell is added,
						// and the column counter restarts at 0.
						if(specialIndexCol != -1 && testCursor.getString(specialIndexCol) != null && !testCursor.getString(specialIndexCol).equals(""))
						{
							//add the special index heading
							
							//check to see if end of line, then add line
							if(actualColumnCount != 0 && templateRecord.getJSONObject("style").has("blankCellStyle"))
							{
								// Only one blank cell is added here, whatever the number of
								// missing columns.
								headings.put(templateRecord.getJSONObject("style").getJSONObject("blankCellStyle"));
							}
							
							// Backslashes are doubled and quotes are escaped so that the value
							// stays valid when it is placed inside a JSON string and reparsed.
							String newString = testCursor.getString(specialIndexCol).replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"");
							String replaceString = templateRecord.getJSONObject("style").getJSONObject("specialIndexCell").toString().replace("^specialIndexPhrase^", newString);
							
							//set the body text as normal to follow
							headings.put(new JSONObject(replaceString));
							
							// When specialIndexPartOfChildren is explicitly false, everything
							// collected so far is saved as its own record, and the section's cells
							// go into a new one.
							if(!templateRecord.getJSONObject("style").isNull("specialIndexPartOfChildren") && !templateRecord.getJSONObject("style").getBoolean("specialIndexPartOfChildren"))
							{
								templateRecord.put("childrenElements", headings);

								saveElements.put(new JSONObject(templateRecord.toString()));

								//delete children
								headings = new JSONArray();
								templateRecord.remove("childrenElements");
							}
							
							actualColumnCount = 0;
						}
						
						// Stops early once no caret remains in the text; null column values become
						// empty strings.
						for (int s =0; s < testCursor.getColumnCount()
								&& childrenElementsString.contains("^"); s++) {

							//replace ^ with value
							String newString = testCursor.getString(s) == null ? "" : testCursor.getString(s).replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"");
							childrenElementsString = childrenElementsString.replace("^" + elementCoord + "," + j + "," + s
									+ "^", newString);
						}

						//build out the headings
						if(defaultHeading != null && !addHeadingsFirst && !alternateHeadingOption && testCursor.getPosition() == 0)
						{
							// Column-name headings come from the first row only, so they appear
							// once per query.
							for(int t = 0; t < testCursor.getColumnCount(); t++)
							{
								headings.put(new JSONObject(defaultHeading.toString().replace("^sqlHeading^", testCursor.getColumnName(t).replace("\"", "\\\""))));
							}
						}

						//add defaultCells in alongside the headings
						if(defaultCell != null)
						{
							for(int q = 0; q < testCursor.getColumnCount(); q++)
							{
								// Alternate mode puts each column's heading just before its value
								// and assumes a defaultHeading child exists.
								if(alternateHeadingOption && q != specialIndexCol)
								{
									headings.put(new JSONObject(defaultHeading.toString().replace("^sqlHeading^", testCursor.getColumnName(q).replace("\"", "\\\""))));
								}
								if(q != specialIndexCol)
								{
									// The style key is shifted by the running column count. For
									// example, q=1 after 3 earlier cells looks up "specialCell4"
									// and falls back to defaultCell if that key is absent.
									if(templateRecord.getJSONObject("style").isNull("specialCell"+(q+actualColumnCount)))
									{
										String replaceString = defaultCell.toString().replace("^sqlResult^", (testCursor.getString(q) == null ? "" : testCursor.getString(q).replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"")));
										headings.put(new JSONObject(replaceString));
									} else {
										JSONObject relevantJSON = templateRecord.getJSONObject("style").getJSONObject("specialCell"+(q+actualColumnCount));
										
										String replaceString = relevantJSON.toString().replace("^sqlResult^", (testCursor.getString(q) == null ? "" : testCursor.getString(q).replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"")));
										headings.put(new JSONObject(replaceString));
									}
								}
							} 
						}
						
						if(defaultCell != null)
						{
							// In cell mode only children with their own "sql" are expanded, at
							// depth+1; plain children are not added.
							JSONArray innerChildrenElements2 = new JSONArray(childrenElementsString);
							for(int t = 0; t < innerChildrenElements2.length(); t++)
							{
								JSONObject innerCurRecord = innerChildrenElements2.getJSONObject(t);
								
								if (!innerCurRecord.isNull("sql")) {
								
									JSONArray sqlArray3 = innerCurRecord.getJSONArray("sql");
									
									JSONArray newArray2 = buildDynamicChildren(db, sqlArray3, innerCurRecord, elementCoord+1);
									
									for(int y = 0; y < newArray2.length(); y++)
									{
										headings.put(newArray2.get(y));
									}
								}
							}
						} else if(defaultTable != null)
						{
							// The table template is filled with this row's values, so nested
							// queries can use them, and only the first record of its expansion is
							// added.
							JSONObject innerCurRecord = defaultTable.getJSONObject("table");
							
							String replacingJson = innerCurRecord.toString();
							for(int u = 0; u < testCursor.getColumnCount() && replacingJson.contains("^"); u++)
							{
								String newString = testCursor.getString(u) == null ? "" : testCursor.getString(u).replaceAll("\\\\", "\\\\\\\\").replace("\"", "\\\"");
								replacingJson = replacingJson.replace("^"+elementCoord+","+j+","+u+"^", newString);
							}
							
							innerCurRecord = new JSONObject(replacingJson);
							
							JSONArray sqlArray3 = new JSONArray();
							if(innerCurRecord.has("sql"))
							{
								sqlArray3 = innerCurRecord.getJSONArray("sql");
							}
							
							JSONArray newJ = buildDynamicChildren(db, sqlArray3, innerCurRecord, elementCoord+1);
							headings.put(newJ.getJSONObject(0));
						} else {
							// Without default templates, each filled child is added directly or,
							// if it has "sql", expanded one level deeper.
							JSONArray innerChildrenElements2 = new JSONArray(childrenElementsString);
							for(int t = 0; t < innerChildrenElements2.length(); t++)
							{
								JSONObject innerCurRecord = innerChildrenElements2.getJSONObject(t);
								
								if(innerCurRecord.isNull("sql"))
								{
									headings.put(innerCurRecord);
								} else {
									
									JSONArray sqlArray2 = innerCurRecord.getJSONArray("sql");
									
									JSONArray newArray2 = buildDynamicChildren(db, sqlArray2, innerCurRecord, elementCoord+1);
									
									for(int y = 0; y < newArray2.length(); y++)
									{
										headings.put(newArray2.get(y));
									}
								
								}
							}
						}
						
						testCursor.moveToNext();
						if(specialIndexCol == -1)
						{
							// The special-index column is excluded from the count because it
							// produces no cell.
							actualColumnCount += testCursor.getColumnCount();
						} else {
							actualColumnCount += (testCursor.getColumnCount()-1);
						}
						
						// Reaching the expected width closes a table. For example, with a width of
						// 6 and 3 columns per row, a table is saved after every second row, and
						// the next row starts a new one.
						if(!templateRecord.getJSONObject("style").isNull("multipleTables") && expectedColCount == actualColumnCount)
						{
							templateRecord.put("childrenElements", headings);
							// The record is saved as a copy, so later changes to templateRecord do
							// not affect it.
							saveElements.put(new JSONObject(templateRecord.toString()));
						}
						
						//reset string for next one
						childrenElementsString = tempChildrenString;
					}
					
					// A part-filled last row in fixed-width mode gets one blank cell and is saved
					// as its own record.
					if(noValues && actualColumnCount != expectedColCount)
					{
						//check to see if end of line, then add line
						headings.put(templateRecord.getJSONObject("style").getJSONObject("blankCellStyle"));
						
						templateRecord.put("childrenElements", headings);
						saveElements.put(new JSONObject(templateRecord.toString()));
					}
				}
			} else {
				//no values
				//so you don't add headings either (OPTIONAL)
				if(!addHeadingsFirst)
				{
					// An empty result discards the collected headings, including "heading"
					// children, unless alwaysShow is set.
					headings = new JSONArray();
				}
			}
			testCursor.close();
		}
		
		// Single-table mode returns exactly one record, holding everything collected from all the
		// queries.
		if(templateRecord.getJSONObject("style").isNull("multipleTables"))
		{
			templateRecord.put("childrenElements", headings);
			saveElements.put(templateRecord);
		}
		
		return saveElements;
	}
}
