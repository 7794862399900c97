/*
 * Renders a JSON description of a report into one PDF file using iText. buildPdfPage follows the
 * chain of appendix arrays from the main element array and writes each array into its own
 * intermediate file, named after the target with "_k.pdf". It then concatenates those files, in
 * chain order, into the target path with PdfCopy. In each array, the first entry and the last
 * non-marker entry become the header and footer given to a HeaderFooter page event. The remaining
 * entries go through buildElement, which dispatches on "type" to table, phrase, chunk and image
 * builders. Styling is applied by reflection: invokeMethodsForObject maps JSON {methodName,
 * params} entries to public setters and calls them on tables, cells, images and fonts.
 */
package com.lorrilia.pdf;

import android.graphics.Color;
import android.media.ExifInterface;

import com.lorrilia.techanywhere.TechAnywhereDroid;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every method works only from its arguments plus the shared
 * TechAnywhereDroid.configs object read in buildPdfPage.
 */
public class PdfBuilder {

	/**
	 * newfile must end in a four-character extension such as ".pdf", because substring(0, length -
	 * 4) strips it to name the intermediate files. For example, "out.pdf" with one appendix
	 * produces "out_0.pdf" and "out_1.pdf", which are then merged into "out.pdf". The last entry
	 * of every array must be a JSONObject.
	 */
	public void buildPdfPage(String newfile, JSONArray array, String configDocumentStampText,
			boolean configDocumentOrientationIsLandscape)
			throws DocumentException, JSONException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, MalformedURLException, IOException {
		// Filled in chain order, main array first, so index k later selects both the intermediate
		// file name and the merge order.
		ArrayList<JSONArray> files = new ArrayList<JSONArray>();

		addFileToList(array, files);

		// Stays true when the config key is missing, because getBoolean then throws and the catch
		// leaves the default untouched.
		boolean configDisplayHeaderOnAllPages = true;
		try {
			configDisplayHeaderOnAllPages = TechAnywhereDroid.configs.getBoolean("configDisplayHeaderOnAllPages");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		for (int k = 0; k < files.size(); k++) {
			JSONArray file = files.get(k);

			Document document;
			if (configDocumentOrientationIsLandscape) {
				document = new Document(PageSize.A4.rotate());
			} else {
				document = new Document();
			}

			// Entry 0 is always built as the header and must carry "type", "style" and
			// "childrenElements".
			JSONObject JsonObj = file.getJSONObject(0);
			Element headerStart = buildElementWithoutAppending(JsonObj.getString("type"),
					JsonObj.getJSONObject("style"), JsonObj.getJSONArray("childrenElements"));
			// The last entry may be an appendix marker; when its isAppendix is true, the footer is
			// the entry just before it.
			JsonObj = file.getJSONObject(file.length() - 1);
			boolean hasAppendix = false;
			if (JsonObj.has("isAppendix"))
				hasAppendix = JsonObj.getBoolean("isAppendix");

			JsonObj = file.getJSONObject(file.length() - 1 - (hasAppendix ? 1 : 0));
			Element footerStart = null;
			// An empty object {} in the footer slot means no footer: it has no keys, so
			// footerStart stays null.
			if (JsonObj.keys().hasNext())
				footerStart = buildElementWithoutAppending(JsonObj.getString("type"), JsonObj.getJSONObject("style"),
						JsonObj.getJSONArray("childrenElements"));

			// The third argument is true only for k == 0, the main document, and false for every
			// appendix file.
			HeaderFooter event = new HeaderFooter(headerStart, footerStart, k == 0, configDocumentStampText);
			// The writer must be attached before document.open(). The name built here has to match
			// the one rebuilt for reading in the merge loop.
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(newfile.substring(0, newfile.length() - 4) + "_" + k + ".pdf"));
			// Without the event, the header and footer are not handled here; the body loop range
			// below then includes them so they are laid out once as ordinary content.
			if (configDisplayHeaderOnAllPages) {
				writer.setPageEvent(event);
			}
			// Computed from the document's default margins, since setMargins runs only after this
			// line.
			writer.setBoxSize("art", new Rectangle(document.left(), document.bottom() + 20, document.right(),
					document.bottom())); // Body-Bereich

			// margins: left, right, top, bottom
			if (configDocumentOrientationIsLandscape) {
				// Set before open() so they take effect from the first page; the bottom margin
				// leaves room beneath the body.
				document.setMargins(10, 10, 20, 70);
			} else {
				document.setMargins(10, 10, 30, 110);
			}

			document.open();

			// With headers on all pages, the header and footer go to the page event and are
			// skipped here. Otherwise every element except an appendix marker is laid out in the body.
			for (int i = (configDisplayHeaderOnAllPages ? 1 : 0); i < file.length()
					- (configDisplayHeaderOnAllPages ? 1 : 0) - (hasAppendix ? 1 : 0); i++) {

				// Example with five entries, the last being an appendix marker, and headers on all
				// pages: i runs from 1 to 2, skipping the header at 0, the footer at 3 and the
				// marker at 4. With headers off, i runs from 0 to 3.
				JsonObj = file.getJSONObject(i);

				// Empty objects, such as an empty footer placeholder, are skipped because they
				// have no "type" key.
				if (JsonObj.length() != 0)
					buildElement(document, JsonObj.getString("type"), JsonObj.getJSONObject("style"),
							JsonObj.getJSONArray("childrenElements"));

			}

			// Closing writes the intermediate file completely; PdfReader below needs the finished
			// file.
			document.close();

		}

		// Merge phase. The Document only serves as the container for PdfCopy, and pages are
		// appended file by file, so appendices follow the main document.
		Document document = new Document();
		PdfCopy copy = new PdfCopy(document, new FileOutputStream(newfile));
		document.open();
		int numOfDocuments = files.size();
		PdfReader[] reader = new PdfReader[numOfDocuments];
		// Rebuilt with the same naming pattern used when writing, so each reader opens the file
		// produced for the same index.
		String[] sameInputFilename = new String[numOfDocuments];

		for (int i = 0; i < files.size(); i++) {
			sameInputFilename[i] = newfile.substring(0, newfile.length() - 4) + "_" + i + ".pdf";
		}

		for (int i = 0; i < sameInputFilename.length; i++) {
			reader[i] = new PdfReader(sameInputFilename[i]);

			int n = reader[i].getNumberOfPages();

			int j = 0;
			while (j < n) {
				// PdfReader page numbers are 1-based, so the pre-increment imports pages 1 to n.
				copy.addPage(copy.getImportedPage(reader[i], ++j));
			}
			// freeReader writes out what has been imported from this reader, so it must come
			// before close().
			copy.freeReader(reader[i]);
			reader[i].close();

		}

		document.close();
	}

	/**
	 * Recurses through the chain: when the last entry of an array has isAppendix true, its
	 * "appendix" array is added next. An empty array throws, because getJSONObject(-1) fails.
	 */
	private void addFileToList(JSONArray file, ArrayList<JSONArray> files) throws JSONException {
		files.add(file);
		JSONArray array = null;
		JSONObject obj = file.getJSONObject(file.length() - 1);
		if (obj.has("isAppendix") && obj.getBoolean("isAppendix")) {
			array = obj.getJSONArray("appendix");
			addFileToList(array, files);
		}
	}

	/**
	 * Adds the built element straight to the open document. Unknown types are silently ignored.
	 */
	private void buildElement(Document document, String type, JSONObject styleObj, JSONArray element)
			throws JSONException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			DocumentException, MalformedURLException, IOException {

		if (type.equals("table")) {
			document.add(buildPdfTable(styleObj, element));
		} else if (type.equals("disintegration_table")) {
			// Runs of non-table children are gathered and written as one table with the parent
			// style whenever a nested table follows, and once more at the end. Each nested table is
			// added as its own top-level table.
			JSONArray before = new JSONArray();
			// Example: children [cell, cell, table T, cell] produce three top-level tables: one
			// with the two cells, then T itself, then one with the last cell.
			for (int i = 0; i < element.length(); i++) {
				if (element.getJSONObject(i).getString("type").equals("table")) {
					if (before.length() > 0) {
						document.add(buildPdfTable(styleObj, before));
						before = new JSONArray();
					}
					document.add(buildPdfTable(element.getJSONObject(i).getJSONObject("style"),
							element.getJSONObject(i).getJSONArray("childrenElements")));
				} else {
					before.put(element.getJSONObject(i));
				}
			}
			if (before.length() > 0) {
				document.add(buildPdfTable(styleObj, before));
			}
		} else if (type.equals("phrase")) {
			document.add(buildPdfPhrase(styleObj));
		} else if (type.equals("chunk")) {
			document.add(buildPdfChunk(styleObj));
		} else if (type.equals("image")) {
			document.add(buildImage(styleObj));
		}
	}

	/**
	 * Same dispatch as buildElement, but it returns the element for the header/footer event. It
	 * has no disintegration_table case, so that type and any unknown type return null.
	 */
	private Element buildElementWithoutAppending(String type, JSONObject styleObj, JSONArray element)
			throws IllegalArgumentException, BadElementException, MalformedURLException, JSONException,
			IllegalAccessException, InvocationTargetException, IOException {

		if (type.equals("table")) {
			return buildPdfTable(styleObj, element);

		} else if (type.equals("phrase")) {
			return buildPdfPhrase(styleObj);

		} else if (type.equals("chunk")) {
			return buildPdfChunk(styleObj);

		} else if (type.equals("image")) {
			return buildImage(styleObj);

		}

		return null;
	}

	/**
	 * Required style keys are columnCount, defaultPhraseStyle, defaultCellStyle,
	 * defaultHeadingStyle and attributes. When defaultPhraseStyle2 or defaultHeadingStyle2 is
	 * absent, an empty array stands in, and any phrase2 without its own specialFont2 then throws
	 * JSONException on getString(0).
	 */
	private PdfPTable buildPdfTable(JSONObject styleObj, JSONArray element) throws JSONException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException, BadElementException,
			MalformedURLException, IOException {

		PdfPTable table = new PdfPTable(styleObj.getInt("columnCount"));
		// Font triples are [family name, size as string, style int]. The family must equal a
		// Font.FontFamily enum name, because valueOf throws IllegalArgumentException otherwise.
		JSONArray defaultStyle = styleObj.getJSONArray("defaultPhraseStyle");
		JSONArray defaultStyle2 = new JSONArray();
		JSONArray defaultStyle3 = styleObj.getJSONArray("defaultCellStyle");
		JSONArray defaultStylePMNHead = styleObj.getJSONArray("defaultHeadingStyle");
		JSONArray defaultStylePMNHead2 = new JSONArray();
		JSONArray special = styleObj.getJSONArray("attributes");
		// Fetched once per table and reused for every child, since invokeMethodsForObject searches
		// these arrays by name.
		Method[] mts = PdfPTable.class.getMethods();
		Method[] mts2 = PdfPCell.class.getMethods();
		Method[] mts3 = Image.class.getMethods();

		if (!styleObj.isNull("defaultPhraseStyle2"))
			defaultStyle2 = styleObj.getJSONArray("defaultPhraseStyle2");
		if (!styleObj.isNull("defaultHeadingStyle2"))
			defaultStylePMNHead2 = styleObj.getJSONArray("defaultHeadingStyle2");

		// Table-level attributes such as widths are applied before any cell is added.
		invokeMethodsForObject(table, special, mts);

		for (int i = 0; i < element.length(); i++) {

			JSONObject e = element.getJSONObject(i);
			String tableEntryType = e.getString("type");

			if (tableEntryType.equals("cell") || tableEntryType.equals("defaultCell")) {
				String text = e.getString("phrase");

				ArrayList<String> textArray = new ArrayList<String>();

				// Worked trace for 700 characters with a single '.' at index 320 and no line
				// breaks. The first pass looks from 300, finds the period 20 later and cuts at
				// 321, keeping the period. The second pass looks from 621, finds no terminator and
				// takes 321 to 700. Result: two parts.
				if (text.length() > 300) {

					boolean usePoint;
					int index, indexPM, indexN, indexR;
					int startIndex = 0;
					int i2 = 0;

					// split long text into parts of at least 300 characters at the next sentence end or line break
					while (text.length() > i2) {

						// i2 is an absolute position, so each new search starts 300 characters
						// past the previous cut.
						i2 += 300;

						if (text.length() < i2) {
							String a = text.substring(startIndex, text.length());
							textArray.add(a);
							break;
						}

						String textCalc = text.substring(i2);

						indexPM = textCalc.indexOf(".");
						indexPM = indexPM == -1 ? Integer.MAX_VALUE : indexPM;
						indexR = textCalc.indexOf("!");
						indexR = indexR == -1 ? Integer.MAX_VALUE : indexR;
						indexPM = Math.min(indexPM, indexR);

						indexN = textCalc.indexOf("\n");
						indexN = indexN == -1 ? Integer.MAX_VALUE : indexN;
						indexR = textCalc.indexOf("\r");
						indexR = indexR == -1 ? Integer.MAX_VALUE : indexR;
						indexN = Math.min(indexN, indexR);

						usePoint = indexPM < indexN;
						index = Math.min(indexPM, indexN);

						// With no sentence end or line break after the mark, the whole rest of the
						// text becomes this final part.
						if (index == Integer.MAX_VALUE) {
							i2 = text.length();
						} else {
							i2 += index + (usePoint ? 1 : 0);
						}

						// do not split inside an open hyperlink
						if (text.substring(startIndex, i2).lastIndexOf("<a") > text.substring(startIndex, i2)
								.lastIndexOf("</a>")) {
							// Moves the cut to just after the next "</a>", so link markup stays in
							// one part for specialFontProcessing to parse.
							i2 += text.substring(i2).indexOf("</a>") + 4;
							usePoint = true;
						}

						String a = text.substring(startIndex, i2);

						textArray.add(a);
						// After a line-break cut, the break character is dropped by starting one
						// past it; after a sentence cut, the period already ended the previous
						// part.
						startIndex = i2 + (usePoint ? 0 : 1);
					}
				} else {
					textArray.add(text);
				}

				PdfPCell cell;

				// Each part becomes its own cell in the table with identical font and attributes;
				// the border code below makes consecutive parts look like one box.
				for (int i2 = 0; i2 < textArray.size(); i2++) {
					Font font;

					if (e.isNull("specialFont1")) {
						font = new Font(Font.FontFamily.valueOf(defaultStyle.getString(0)),
								Float.parseFloat(defaultStyle.getString(1)), defaultStyle.getInt(2));
					} else {
						JSONArray tempFont = e.getJSONArray("specialFont1");
						font = new Font(Font.FontFamily.valueOf(tempFont.getString(0)),
								Float.parseFloat(tempFont.getString(1)), tempFont.getInt(2));
					}

					if (!e.isNull("specialFontColor")) {
						JSONArray colorArray = e.getJSONArray("specialFontColor");
						font.setColor(new BaseColor(colorArray.getInt(0), colorArray.getInt(1), colorArray.getInt(2)));
					}

					Phrase phrase1 = new Phrase(textArray.get(i2), font);
					if (!e.isNull("phrase2")) {
						Font font2;
						if (e.isNull("specialFont2")) {
							font2 = new Font(Font.FontFamily.valueOf(defaultStyle2.getString(0)),
									Float.parseFloat(defaultStyle2.getString(1)), defaultStyle2.getInt(2));
						} else {
							JSONArray tempFont = e.getJSONArray("specialFont2");
							font2 = new Font(Font.FontFamily.valueOf(tempFont.getString(0)),
									Float.parseFloat(tempFont.getString(1)), tempFont.getInt(2));
						}
						Phrase phrase2 = new Phrase(e.getString("phrase2"), font2);
						Phrase tempPhrase = new Phrase();

						tempPhrase.add(phrase1);
						tempPhrase.add(phrase2);
						// When the combined text contains '<', the markup parser rebuilds every
						// piece with the first font's family and size only, including phrase2's
						// text.
						cell = specialFontProcessing(tempPhrase, font);

					} else
						cell = specialFontProcessing(phrase1, font);

					// specialAttributes replaces the table's default cell style entirely, while
					// addedAttributes is applied afterwards on top of whichever was used.
					if (e.isNull("specialAttributes"))
						invokeMethodsForObject(cell, defaultStyle3, mts2);
					else
						invokeMethodsForObject(cell, e.getJSONArray("specialAttributes"), mts2);

					if (!e.isNull("addedAttributes"))
						invokeMethodsForObject(cell, e.getJSONArray("addedAttributes"), mts2);

					if (!e.isNull("specialBackgroundColor")) {
						JSONArray colorArray = e.getJSONArray("specialBackgroundColor");
						cell.setBackgroundColor(
								new BaseColor(colorArray.getInt(0), colorArray.getInt(1), colorArray.getInt(2)));
					}

					// Used only for split text. The first part keeps top and side borders, the
					// last part keeps bottom and side borders, and middle parts keep only the
					// sides with zero top padding. Single-part cells keep the borders their
					// attributes gave them.
					if (i2 == 0 && textArray.size() > 1) {
						cell.setBorderWidthTop(0.5f);
						cell.setBorderWidthLeft(0.5f);
						cell.setBorderWidthRight(0.5f);
						cell.setBorderWidthBottom(0f);
					} else if (i2 == textArray.size() - 1 && textArray.size() > 1) {
						cell.setBorderWidthTop(0f);
						cell.setBorderWidthBottom(0.5f);
						cell.setBorderWidthLeft(0.5f);
						cell.setBorderWidthRight(0.5f);
					} else if (textArray.size() > 1) {

						cell.setPaddingTop(0);
						cell.setBorderWidthTop(0f);
						cell.setBorderWidthBottom(0f);
						cell.setBorderWidthLeft(0.5f);
						cell.setBorderWidthRight(0.5f);
					}
					table.addCell(cell);
				}

				if (textArray.size() > 1) {
					// Lets the table break across pages between the parts of a long text.
					table.setKeepTogether(false);
				}
			} else if (tableEntryType.equals("table")) {

				// Recurses with the nested style. That style's optional cellMethodsForNestedTable
				// styles the wrapping cell in the outer table.
				PdfPTable temp = buildPdfTable(e.getJSONObject("style"), e.getJSONArray("childrenElements"));

				PdfPCell cell = new PdfPCell(temp);

				if (!e.getJSONObject("style").isNull("cellMethodsForNestedTable"))
					invokeMethodsForObject(cell, e.getJSONObject("style").getJSONArray("cellMethodsForNestedTable"),
							mts2);

				table.addCell(cell);

			} else if (tableEntryType.equals("heading") || tableEntryType.equals("defaultHeading")) {

				// Headings use the heading defaults and are neither split nor parsed for <b>/<a>
				// markup, unlike cells.
				Font font;
				if (e.isNull("specialFont1")) {
					font = new Font(Font.FontFamily.valueOf(defaultStylePMNHead.getString(0)),
							Float.parseFloat(defaultStylePMNHead.getString(1)), defaultStylePMNHead.getInt(2));
				} else {
					JSONArray tempFont = e.getJSONArray("specialFont1");
					font = new Font(Font.FontFamily.valueOf(tempFont.getString(0)),
							Float.parseFloat(tempFont.getString(1)), tempFont.getInt(2));
				}

				if (!e.isNull("specialFontColor")) {
					JSONArray colorArray = e.getJSONArray("specialFontColor");
					font.setColor(new BaseColor(colorArray.getInt(0), colorArray.getInt(1), colorArray.getInt(2)));
				}

				Phrase phrase1 = new Phrase(e.getString("phrase"), font);

				PdfPCell cell;

				if (!e.isNull("phrase2")) {

					Font font2;
					if (e.isNull("specialFont2")) {
						font2 = new Font(Font.FontFamily.valueOf(defaultStylePMNHead2.getString(0)),
								Float.parseFloat(defaultStylePMNHead2.getString(1)), defaultStylePMNHead2.getInt(2));
					} else {
						JSONArray tempFont = e.getJSONArray("specialFont2");
						font2 = new Font(Font.FontFamily.valueOf(tempFont.getString(0)),
								Float.parseFloat(tempFont.getString(1)), tempFont.getInt(2));
					}

					Phrase phrase2 = new Phrase(e.getString("phrase2"), font2);
					Phrase tempPhrase = new Phrase();
					tempPhrase.add(phrase1);
					tempPhrase.add(phrase2);
					cell = new PdfPCell(tempPhrase);
				} else
					cell = new PdfPCell(phrase1);

				if (e.isNull("specialAttributes"))
					invokeMethodsForObject(cell, defaultStyle3, mts2);
				else
					invokeMethodsForObject(cell, e.getJSONArray("specialAttributes"), mts2);

				if (!e.isNull("addedAttributes"))
					invokeMethodsForObject(cell, e.getJSONArray("addedAttributes"), mts2);

				if (!e.isNull("specialBackgroundColor")) {
					JSONArray colorArray = e.getJSONArray("specialBackgroundColor");
					cell.setBackgroundColor(
							new BaseColor(colorArray.getInt(0), colorArray.getInt(1), colorArray.getInt(2)));
				}

				table.addCell(cell);

			} else if (tableEntryType.equals("image")) {

				String fileName = e.getString("fileName");

				Image image = Image.getInstance(fileName);
				// The EXIF rotation is set before imageAttributes, so a rotation in those
				// attributes overrides it.
				image.setRotationDegrees(getImageRotation(fileName));

				if (!e.isNull("imageAttributes")) {
					invokeMethodsForObject(image, e.getJSONArray("imageAttributes"), mts3);
				}

				PdfPCell cell = new PdfPCell(image);

				if (e.isNull("specialAttributes"))
					invokeMethodsForObject(cell, defaultStyle3, mts2);
				else
					invokeMethodsForObject(cell, e.getJSONArray("specialAttributes"), mts2);

				if (!e.isNull("addedAttributes"))
					invokeMethodsForObject(cell, e.getJSONArray("addedAttributes"), mts2);

				table.addCell(cell);

			} else if (tableEntryType.equals("externalLink")) {
				Font font;
				if (e.isNull("specialFont1")) {
					font = new Font(Font.FontFamily.valueOf(defaultStyle.getString(0)),
							Float.parseFloat(defaultStyle.getString(1)), defaultStyle.getInt(2));
				} else {
					JSONArray tempFont = e.getJSONArray("specialFont1");
					font = new Font(Font.FontFamily.valueOf(tempFont.getString(0)),
							Float.parseFloat(tempFont.getString(1)), tempFont.getInt(2));
				}
				font.setColor(BaseColor.BLUE);

				String url = e.getString("url");
				Chunk chunk;
				// An empty url yields an empty chunk, so the phrase text is not shown. A non-empty
				// but malformed url throws MalformedURLException out of the whole build.
				if (url.equals("")) {
					chunk = new Chunk("", font);
				} else {
					chunk = new Chunk(e.getString("phrase"), font);
					chunk.setAnchor(new URL(e.getString("url")));
				}
				Phrase phrase = new Phrase(chunk);

				PdfPCell cell = new PdfPCell(phrase);

				if (e.isNull("specialAttributes"))
					invokeMethodsForObject(cell, defaultStyle3, mts2);
				else
					invokeMethodsForObject(cell, e.getJSONArray("specialAttributes"), mts2);

				if (!e.isNull("addedAttributes"))
					invokeMethodsForObject(cell, e.getJSONArray("addedAttributes"), mts2);

				table.addCell(cell);
			}
		}
		return table;
	}

	/**
	 * Parses <b>…</b> and <a href=…>…</a> in cell text into separate phrases. Plain text uses
	 * bigfont's family and size in normal weight without its colour. Text without '<' returns the
	 * phrase unchanged in a cell.
	 */
	private PdfPCell specialFontProcessing(Phrase phrase1, Font bigfont) {

		String textToInsert = phrase1.getContent();
		if (textToInsert.contains("<")) {
			String textLeft = textToInsert;
			ArrayList<Phrase> tempPhrase = new ArrayList<Phrase>();
			Font font = new Font(bigfont.getFamily(), bigfont.getSize(), Font.NORMAL);
			Font fontBold = new Font(bigfont.getFamily(), bigfont.getSize(), Font.BOLD);

			// Each pass handles whichever tag starts first and cuts textLeft after its closing
			// tag. Example: "Hi <b>you</b> there" gives "Hi " normal and "you" bold; the loop then
			// exits and " there" is added in normal weight after it.
			while (textLeft.contains("<b>") || textLeft.contains("<a")) {
				Font fontBoldBlue = new Font(bigfont.getFamily(), bigfont.getSize(), Font.BOLD);
				fontBoldBlue.setColor(BaseColor.BLUE);
				Font fontNormalBlue = new Font(bigfont.getFamily(), bigfont.getSize(), Font.NORMAL);
				fontNormalBlue.setColor(BaseColor.BLUE);
				int pBegin, pClose, pmBegin, pmClose; // Bold Begin, Bold
														// Close; Hyperlink
														// Begin, Hyperlink
														// Close

				pBegin = textLeft.indexOf("<b>");
				pClose = textLeft.indexOf("</b>");

				pmBegin = textLeft.indexOf("<a");
				pmClose = textLeft.indexOf("</a>");

				if (pmBegin != -1 || pBegin != -1) {
					if ((pmBegin != -1 && pBegin >= pmBegin) || pBegin == -1) {
						if (pmBegin != 0) {
							tempPhrase.add(new Phrase(textLeft.substring(0, pmBegin), font));
						}

						// textTemp runs from "<a" up to, but excluding, "</a>". Index 8 is the
						// character right after "<a href=", so the opening quote is expected there
						// and decides between single and double quotes.
						String textTemp = textLeft.substring(pmBegin, pmClose);
						boolean sq = textTemp.substring(8).toString().startsWith("'");
						String s1String = (sq ? "href='" : "href=\"");
						String s2String = (sq ? "'" : "\"");
						int s1 = textTemp.indexOf(s1String) + 6;
						int s2 = s1 + textTemp.substring(s1).indexOf(s2String);
						String temptTextLeft = textTemp.substring(textTemp.indexOf(">") + 1, textTemp.length());
						
						if (textTemp.contains("style='color:") || textTemp.contains("style=\"color:")) {
							String colorString = "style='color:";
							int pos = 0;
							String hyperLinkColor;
							if (textTemp.contains("style='color:")) {
								colorString = "style='color:";
								pos = textTemp.indexOf(colorString);
							} else {
								colorString = "style=\"color:";
								pos = textTemp.indexOf(colorString);
							}

							// The 13 is the length of "style='color:". The colour text runs to the
							// next matching quote and goes to Android's Color.parseColor, for
							// example "#FF0000"; on a parse failure both link fonts stay blue as
							// set above.
							hyperLinkColor = textTemp.substring(pos + 13,
									(textTemp.contains("style='color:")
											? textTemp.substring(pos + 13).indexOf("'")
											: textTemp.substring(pos + 13).indexOf("\"")) + pos + 13);
							try {
								fontBoldBlue.setColor(new BaseColor(Color.parseColor(hyperLinkColor)));
								fontNormalBlue.setColor(new BaseColor(Color.parseColor(hyperLinkColor)));
							} catch (Exception e3) {
								e3.printStackTrace();
							}
						} else {
							fontBoldBlue.setColor(BaseColor.BLUE);
							fontNormalBlue.setColor(BaseColor.BLUE);
						}

						int pmBegin2, pmBegin2End;
						String temp;
						boolean showHrefInText = false;
						if (temptTextLeft.contains("<b>")) {
							// Index 9 is just past the quote, so this detects tel: links. Their
							// text is drawn in the plain fonts, and the number is written out
							// after it.
							showHrefInText = textTemp.substring(9).startsWith("tel:");

							while (temptTextLeft.contains("<b>")) {
								pmBegin2 = temptTextLeft.indexOf("<b>");
								pmBegin2End = temptTextLeft.indexOf("</b>");
								if (pmBegin2 != 0) {
									Chunk temptChunk = new Chunk(temptTextLeft.substring(0, pmBegin2),
											showHrefInText ? font : fontNormalBlue);
									try {
										temptChunk.setAnchor(new URL(textTemp.substring(s1, s2)));
									} catch (MalformedURLException e2) {
										e2.printStackTrace();
									}
									tempPhrase.add(new Phrase(temptChunk));
								}
								temp = temptTextLeft.substring(pmBegin2 + 3, pmBegin2End);
								Chunk temptChunk = new Chunk(temp, showHrefInText ? fontBold : fontBoldBlue);

								if (!showHrefInText)
									try {
										temptChunk.setAnchor(new URL(textTemp.substring(s1, s2)));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									}

								tempPhrase.add(new Phrase(temptChunk));
								temptTextLeft = temptTextLeft.substring(pmBegin2End + 4);

							}
							if (showHrefInText) {
								// phone number after "tel:"
								tempPhrase.add(new Phrase(new Chunk(" " + textTemp.substring(s1 + 4, s2).trim() + " ",
										font)));

							}
						}

						// The link text left after the last bold segment, or the whole link text
						// when it had no bold.
						if (!temptTextLeft.trim().equals("")) {
							showHrefInText = textTemp.substring(9).startsWith("tel:");

							if (showHrefInText) {
								tempPhrase.add(new Phrase(new Chunk(temptTextLeft.substring(0, temptTextLeft.length())
										+ " " + textTemp.substring(s1 + 4, s2).trim() + " ", font)));
							} else {
								Chunk temptChunk = new Chunk(temptTextLeft.substring(0, temptTextLeft.length()),
										fontNormalBlue);
								try {
									// mailto: links become an Anchor whose reference is the raw
									// href string; other links get a URL anchor on a blue chunk.
									// On a malformed URL the chunk is still added, without a link.
									if (textTemp.substring(9).startsWith("mailto:")) {

										Anchor an = new Anchor(temptTextLeft, fontNormalBlue);
										an.setReference(textTemp.substring(s1, s2));
										tempPhrase.add(an);
									} else {
										temptChunk.setAnchor(new URL(textTemp.substring(s1, s2)));
										tempPhrase.add(new Phrase(temptChunk));
									}

								} catch (MalformedURLException e1) {
									e1.printStackTrace();
									tempPhrase.add(new Phrase(temptChunk));
								}

							}
						}

						// The + 4 skips "</a>", so the next pass continues after this link.
						textLeft = textLeft.substring(pmClose + 4);

					} else {
						if (pBegin != 0) {
							tempPhrase.add(new Phrase(textLeft.substring(0, pBegin), font));
						}
						// Bold text between "<b>" and "</b>"; the + 3 and + 4 skip the tags
						// themselves.
						String temp = textLeft.substring(pBegin + 3, pClose);
						tempPhrase.add(new Phrase(temp, fontBold));
						textLeft = textLeft.substring(pClose + 4);
					}
				} else
					break;
			}

			// Any text after the last handled tag is kept in normal weight.
			if (!textLeft.equals(""))
				tempPhrase.add(new Phrase(textLeft.substring(0, textLeft.length()), font));

			if (tempPhrase.size() == 0)
				return new PdfPCell(phrase1);
			else {
				// All pieces are collected into one phrase, so the cell shows them inline in
				// order.
				Phrase tempPhrase2 = new Phrase();
				for (int j = 0; j < tempPhrase.size(); j++) {
					tempPhrase2.add(tempPhrase.get(j));
				}

				return new PdfPCell(tempPhrase2);
			}

		} else
			return new PdfPCell(phrase1);
	}

	/**
	 * Unlike images inside tables, this path applies no EXIF rotation; only imageAttributes adjust
	 * the image.
	 */
	private Image buildImage(JSONObject styleObj)
			throws JSONException, BadElementException, MalformedURLException, IOException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Image image = Image.getInstance(styleObj.getString("fileName"));

		Method[] mthsImage = Image.class.getMethods();
		if (!styleObj.isNull("imageAttributes"))
			invokeMethodsForObject(image, styleObj.getJSONArray("imageAttributes"), mthsImage);

		return image;
	}

	/**
	 * addedFontStyle calls Font setters on the first font only. When fontStyle2 is present,
	 * "phrase2" is required and is appended in that second font.
	 */
	private Phrase buildPdfPhrase(JSONObject styleObj)
			throws JSONException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		JSONArray element = styleObj.getJSONArray("fontStyle");
		JSONArray defaultStyle = new JSONArray();
		Font font = new Font(Font.FontFamily.valueOf(element.getString(0)), Float.parseFloat(element.getString(1)),
				element.getInt(2));

		Method[] mts = Font.class.getMethods();

		if (!styleObj.isNull("addedFontStyle"))
			invokeMethodsForObject(font, styleObj.getJSONArray("addedFontStyle"), mts);

		Phrase phrase1 = new Phrase(styleObj.getString("phrase"), font);

		if (!styleObj.isNull("fontStyle2")) {
			defaultStyle = styleObj.getJSONArray("fontStyle2");
			Font font2 = new Font(Font.FontFamily.valueOf(defaultStyle.getString(0)),
					Float.parseFloat(defaultStyle.getString(1)), defaultStyle.getInt(2));
			Phrase phrase2 = new Phrase(styleObj.getString("phrase2"), font2);
			Phrase tempPhrase = new Phrase();

			tempPhrase.add(phrase1);
			tempPhrase.add(phrase2);

			return tempPhrase;
		} else {
			return phrase1;
		}
	}

	/**
	 * Needs "fontStyle" as a font triple and the text under "chunk".
	 */
	private Chunk buildPdfChunk(JSONObject styleObj) throws JSONException {
		JSONArray element = styleObj.getJSONArray("fontStyle");
		Font font = new Font(Font.FontFamily.valueOf(element.getString(0)), Float.parseFloat(element.getString(1)),
				element.getInt(2));

		return new Chunk(styleObj.getString("chunk"), font);
	}

	/**
	 * Example: {"methodName":"setWidths","params":["Array:1,3"]} on a table calls setWidths with
	 * the float array {1, 3}. The float check selects the float[] overload over other array
	 * overloads. Entries whose name matches no method are skipped.
	 */
	public void invokeMethodsForObject(Object obj, JSONArray JsonMethods, Method[] methods)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, JSONException {
		JSONObject temp;

		for (int i = 0; i < JsonMethods.length(); i++) {
			temp = JsonMethods.getJSONObject(i);
			String methodName = temp.getString("methodName");
			JSONArray methodVar = temp.getJSONArray("params");
			// Counts the methods passed over, so after the loop it indexes the matched method. It
			// is used only when availableMethod is true.
			int cMethod = 0;
			boolean availableMethod = false;

			for (Method m : methods) {
				Class<?>[] types = m.getParameterTypes();
				// A JSON entry is {methodName, params}. The first public method with that name is
				// used if its first parameter is a float array and params[0] contains "Array:", or
				// if it has no array first parameter and its arity equals the params length.
				// Among same-name, same-arity overloads, the pick follows getMethods() order,
				// which Java does not specify. Names that match nothing are ignored.
				if (m.getName().equals(methodName) && ((types.length > 0 && types[0].getSimpleName().contains("[]")
						&& methodVar.get(0).toString().contains("Array:")
						&& types[0].getSimpleName().contains("float"))
						|| ((types.length == 0 || !types[0].getSimpleName().contains("[]"))
								&& types.length == methodVar.length()))) {
					availableMethod = true;
					break;
				}
				cMethod++;
			}

			if (availableMethod) {

				Object[] setParams = new Object[methodVar.length()];
				Class<?>[] types = methods[cMethod].getParameterTypes();
				String getParams;
				for (int j = 0; j < methodVar.length(); j++) {

					if (methodVar.get(j).toString().contains("Array:")) {
						// Takes the text after the first colon and parses each comma-separated
						// value as a float.
						getParams = methodVar.get(j).toString().split(":")[1];
						String[] a = getParams.split(",");
						float b[] = new float[a.length];
						for (int i1 = 0; i1 < a.length; i1++) {
							b[i1] = Float.valueOf(a[i1]);
						}
						setParams[j] = b;

					} else {
						// Conversion follows the matched method's parameter type: float and
						// boolean are parsed from the value's string form.
						getParams = types[j].getSimpleName();

						if (getParams.equals("float")) {
							setParams[j] = Float.parseFloat(methodVar.get(j).toString());
						} else if (getParams.equals("boolean")) {
							setParams[j] = Boolean.valueOf(methodVar.get(j).toString());
						} else {
							// Other values pass through as the JSON value itself, such as an
							// Integer for an int parameter; a type that reflection cannot convert
							// makes invoke throw IllegalArgumentException.
							setParams[j] = methodVar.get(j);
						}
					}
				}

				invokeMethod(obj, methods[cMethod], setParams);
			}
		}

	}

	/**
	 * Handles zero to four arguments; with five or more params nothing is invoked.
	 */
	public static void invokeMethod(Object obj, Method methodToInvoke, Object[] params)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (params.length == 0) {
			methodToInvoke.invoke(obj);
		} else if (params.length == 1) {
			methodToInvoke.invoke(obj, params[0]);
		} else if (params.length == 2) {
			methodToInvoke.invoke(obj, params[0], params[1]);
		} else if (params.length == 3) {
			methodToInvoke.invoke(obj, params[0], params[1], params[2]);
		} else if (params.length == 4) {
			methodToInvoke.invoke(obj, params[0], params[1], params[2], params[3]);
		}
	}

	/**
	 * Maps the EXIF orientation to the value given to setRotationDegrees. ROTATE_90 becomes 270,
	 * ROTATE_270 becomes 90 and ROTATE_180 stays 180. A missing tag, any other orientation, or a
	 * read or parse failure gives 0.
	 */
	private static int getImageRotation(String path) {
		int rotationAngle = 0;
		try {

			ExifInterface exif = new ExifInterface(path);
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (orientString == null)
				return rotationAngle;

			int orientation = Integer.parseInt(orientString);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotationAngle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotationAngle = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotationAngle = 90;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotationAngle;
	}

}
