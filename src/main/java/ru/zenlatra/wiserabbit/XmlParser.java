/*
 * Turns the scenario XML held by Config into the game's model objects. The constructor parses the
 * whole string into a DOM once. It then caches the first element of each section, such as
 * Scenario, Helper, Reference, Letter, Hint, FailExit and Unremove, and for most of these the list
 * of their Directory and Video children. Every getter reads from these cached nodes, so a failed
 * parse leaves them null. Getters mostly catch exceptions per attribute and substitute defaults
 * such as "", null or 0. The one write path marks an additional code answered in the DOM and
 * serializes the whole document back into Config.
 */
package ru.zenlatra.wiserabbit;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.zenlatra.wiserabbit.models.AdditionalCode;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.HelperDirectory;
import ru.zenlatra.wiserabbit.models.HelperImage;
import ru.zenlatra.wiserabbit.models.HintDirectory;
import ru.zenlatra.wiserabbit.models.HintImage;
import ru.zenlatra.wiserabbit.models.LetterDirectory;
import ru.zenlatra.wiserabbit.models.LetterImage;
import ru.zenlatra.wiserabbit.models.ReferenceDirectory;
import ru.zenlatra.wiserabbit.models.ReferenceImage;
import ru.zenlatra.wiserabbit.models.ScenarioDirectory;
import ru.zenlatra.wiserabbit.models.ScenarioImage;
import ru.zenlatra.wiserabbit.models.UnremoveDirectoryImage;
import ru.zenlatra.wiserabbit.models.VideoElement;

/**
 * Each instance parses the scenario once, in its constructor. Later reads come from that tree, not
 * from the text stored in Config.
 */
public class XmlParser {
	/**
	 * Log tag for the directory message traces and the save error.
	 */
	static final String TAG = "My";

	/**
	 * Element names that setUp looks up with getElementsByTagName. Each lookup keeps only the
	 * first match in document order, wherever it sits in the tree.
	 */
	static final String XML_TAG_EXPEDITION_ID = "ExpeditionId";
	static final String XML_TAG_SCENARIO = "Scenario";
	static final String XML_TAG_PASSWORD = "Password";
	static final String XML_TAG_GAME_TIMER = "GameTimer";
	/**
	 * Read as an attribute of scenario Directory elements, not as an element. A value of "true"
	 * (any case) marks the directory used by getGlobalKey, getGlobalKeyMessage, getGlobalKeyScore
	 * and getFinishDirectoryIndex.
	 */
	static final String XML_TAG_TIME_STOP = "Time";
	/**
	 * Used as an element name here, while XML_ATTRIBUTE_FAIL_EXIT holds the same string for a
	 * per-directory attribute.
	 */
	static final String XML_TAG_FAIL_EXIT = "FailExit";
	static final String XML_TAG_HINT = "Hint";
	static final String XML_TAG_HELPER = "Helper";
	static final String XML_TAG_REFERENCE = "Reference";
	static final String XML_TAG_LETTER = "Letter";
	static final String XML_TAG_UNREMOVE = "Unremove";
	static final String XML_TAG_REMOVED_BY_CODE = "RemovedByCode";
	static final String XML_TAG_ADDITIONAL_CODES = "AdditionalCodes";
	
	/**
	 * Child element names. getChilds keeps Directory and Video, and getDirectoryFiles keeps Image.
	 * Default, Pressed and Key are looked up under the Keyboard element.
	 */
	static final String XML_TAG_DIRECTORY = "Directory";
	static final String XML_TAG_IMAGE = "Image";
	static final String XML_TAG_VIDEO = "Video";
	static final String XML_DEFAULT = "Default";
	static final String XML_KEY = "Key";
	static final String XML_PRESSED = "Pressed";
	static final String XML_KEYBOARD = "Keyboard";

	/**
	 * Attribute names read from section, directory and image elements. Several share a value, so
	 * one XML attribute can feed more than one field.
	 */
	static final String XML_ATTRIBUTE_PATH = "Path";
	static final String XML_ATTRIBUTE_MARKS = "Marks";
	static final String XML_ATTRIBUTE_SCALED = "Scaled";
	static final String XML_ATTRIBUTE_MARKS_BAN = "MarksBan";
	static final String XML_ATTRIBUTE_REFER_PATH = "ReferPath";
	static final String XML_ATTRIBUTE_LETTER_PATH = "LetterPath";
	static final String XML_ATTRIBUTE_TIP_PATH = "TipPath";
	static final String XML_ATTRIBUTE_TIP_DESCRIPTION = "HintDescription";
	static final String XML_ATTRIBUTE_NAME = "Name";
	static final String XML_ATTRIBUTE_CODE = "Code";
	static final String XML_ATTRIBUTE_NOTEPAD_NAME = "NotepadName";
	static final String XML_ATTRIBUTE_REFERENCE_NAME = "ReferenceName";
	static final String XML_ATTRIBUTE_LETTER_NAME = "LetterName";
	static final String XML_ATTRIBUTE_HINT_NAME = "HintName";
	static final String XML_ATTRIBUTE_FULL_PATH = "FullPath";
	static final String XML_ATTRIBUTE_VIDEO_FILE_PATH = "VideoFilePath";
	static final String XML_ATTRIBUTE_REFERENCE_VIDEO_FILE_PATH = "ReferenceVideoFilePath";
	/**
	 * Same string as XML_ATTRIBUTE_VIDEO_FILE_PATH, so hint, helper, reference and letter images
	 * read the very attribute that scenario images read.
	 */
	static final String XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH = "VideoFilePath";
	static final String XML_ATTRIBUTE_FAIL_EXIT = "FailExit";
	static final String XML_ATTRIBUTE_FAIL_KEY1 = "FailKey1";
	static final String XML_ATTRIBUTE_FAIL_KEY2 = "FailKey2";
	static final String XML_ATTRIBUTE_FAIL_KEY3 = "FailKey3";
	static final String XML_ATTRIBUTE_FAIL_KEY4 = "FailKey4";
	static final String XML_ATTRIBUTE_FAIL_MESSAGE1 = "FailMessage1";
	static final String XML_ATTRIBUTE_FAIL_MESSAGE2 = "FailMessage2";
	static final String XML_ATTRIBUTE_FAIL_MESSAGE3 = "FailMessage3";
	static final String XML_ATTRIBUTE_FAIL_MESSAGE4 = "FailMessage4";
	static final String XML_ATTRIBUTE_FAIL_POINT1 = "FailPoint1";
	static final String XML_ATTRIBUTE_FAIL_POINT2 = "FailPoint2";
	static final String XML_ATTRIBUTE_FAIL_POINT3 = "FailPoint3";
	static final String XML_ATTRIBUTE_FAIL_POINT4 = "FailPoint4";
	static final String XML_ATTRIBUTE_REMOVE_DATE = "RemoveDate";
	static final String XML_ATTRIBUTE_HOURS_TO_REMOVE = "HoursToRemove";
	static final String XML_ATTRIBUTE_HOURS_FOR_GAME = "HoursForGame";
	static final String XML_ATTRIBUTE_VALID_CODE = "CodeValidMessage";
	static final String XML_ATTRIBUTE_INVALID_CODE = "CodeInvalidMessage";
	static final String XML_ATTRIBUTE_FULL_TIME = "FullTime";
	/**
	 * Read only from FailExit directories, by getFailDirectories.
	 */
	static final String XML_ATTRIBUTE_MAIN_DIR = "MainDirectory";
	
	/**
	 * Attributes of the children of AdditionalCodes. Code has the same value as
	 * XML_ATTRIBUTE_CODE.
	 */
	private static final String XML_ATTR_IS_ANSWERED = "Answered";
	private static final String XML_ATTR_CODE_CODE = "Code";
	private static final String XML_ATTR_CODE_MARK = "Mark";
	private static final String XML_ATTR_CODE_MESSAGE = "Message";

	/**
	 * Parsed scenario. It stays null when setUp fails, and it is the tree that saveScenario writes
	 * back.
	 */
	Document mDocument;

	/**
	 * First element of each section as found by setUp. Each is null when the section is absent or
	 * the parse failed, and several getters then fall back to defaults through caught exceptions.
	 */
	Element mExpeditionIdNode;
	Element mGameTimer;
	Element mScenarioNode;
	Element mPasswordNode;
	Element mFailExitNode;
	Element mHintNode;
	Element mHelperNode;
	Element mReferenceNode;
	Element mLetterNode;
	Element mKeyboardNode;
	Element mUnremoveNode;
	Element removedByCodeNode;
	Element mAdditionalCodeNode;

	/**
	 * Directory and Video children of the matching section element, in document order, or null
	 * when the section is missing. Index arguments of the getters below are positions in these
	 * lists, which skip text nodes and other element kinds.
	 */
	ArrayList<Node> mScenarioDirectories;
	ArrayList<Node> mFailDirectories;
	ArrayList<Node> mHelperDirectories;
	ArrayList<Node> mReferenceDirectories;
	ArrayList<Node> mLetterDirectories;
	ArrayList<Node> mHintDirectories;
	ArrayList<Node> mUnremoveDirectory;
	
	private Context context;

	/**
	 * Parsing happens here, so getters may be called right after construction. A scenario that is
	 * missing or malformed is only logged, not thrown.
	 */
	public XmlParser(Context context, Config config) {
		this.context = context;
		// Must be assigned before setUp, which reads the scenario through it.
		this.config = config;
		mDocument = null;
		setUp();
	}

	private Config config;
	
	/**
	 * Asks Config again rather than checking mDocument, so the answer does not tell whether setUp
	 * managed to parse the scenario.
	 */
	public boolean isXmlExist() {			
		return config.haveScenario();
	}
		
	private void setUp() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse external entities where the parser supports switching them off
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		// Every failure path returns before the section lookups below, leaving all cached nodes
		// and lists null.
		try {
			DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream bis;

			// A false haveScenario and a null scenario string end in the same logged failure.
			if (config.haveScenario()) {
				String xml = config.getScenario();
				if (xml != null) {
					// getBytes() uses the platform default charset, which is UTF-8 on Android.
					// This matches the UTF-8 declaration that saveScenario writes back.
					bis = new ByteArrayInputStream(xml.getBytes());
				    // On success mDocument holds the full tree; nothing else in the class reparses
				    // the string.
				    mDocument = builder.parse(bis);
				} else  {
					// Thrown only to reach the generic handler below, which logs it as a missing
					// scenario.
					throw new Exception("Scenario is absent");
				}
			} else {
				throw new Exception("Scenario is absent");
			}
		} catch (ParserConfigurationException e) {
			return;
		} catch (SAXException e) {
			Log.e("Scenario ERROR", "Scenario is not well-formed", e);
			return;
		} catch (Exception e) {
			Log.e("Scenario ERROR", "Scenario not found!", e);
			return;
		}

		// A missing GameTimer leaves this null, and getNotificationsWithTime and getHoursForGame
		// then return their empty defaults.
		mGameTimer = (Element) mDocument.getElementsByTagName(XML_TAG_GAME_TIMER)
				.item(0);
		NodeList scenarioTag = mDocument.getElementsByTagName(XML_TAG_SCENARIO);
		mScenarioNode = (Element) scenarioTag.item(0);
		// For a null section, getChilds returns null rather than an empty list.
		mScenarioDirectories = getChilds(mScenarioNode);

		NodeList helperTag = mDocument.getElementsByTagName(XML_TAG_HELPER);
		mHelperNode = (Element) helperTag.item(0);
		mHelperDirectories = getChilds(mHelperNode);
		
		NodeList referenceTag = mDocument.getElementsByTagName(XML_TAG_REFERENCE);
		mReferenceNode = (Element) referenceTag.item(0);
		mReferenceDirectories = getChilds(mReferenceNode);

		NodeList letterTag = mDocument.getElementsByTagName(XML_TAG_LETTER);
		mLetterNode = (Element) letterTag.item(0);
		mLetterDirectories = getChilds(mLetterNode);
		
		NodeList hintTag = mDocument.getElementsByTagName(XML_TAG_HINT);
		mHintNode = (Element) hintTag.item(0);
		mHintDirectories = getChilds(mHintNode);
		
		NodeList failExitTag = mDocument.getElementsByTagName(XML_TAG_FAIL_EXIT);
		mFailExitNode = (Element) failExitTag.item(0);
		mFailDirectories = getChilds(mFailExitNode);
		
		NodeList unremoveTag = mDocument.getElementsByTagName(XML_TAG_UNREMOVE);
		mUnremoveNode = (Element) unremoveTag.item(0);
		// Only the first Directory or Video child of Unremove is read, by getUnremoveImages.
		mUnremoveDirectory = getChilds(mUnremoveNode);
		
		NodeList removedByCodeTag = mDocument.getElementsByTagName(XML_TAG_REMOVED_BY_CODE);
		// No child list is kept here; getElementByCode walks this element's children on each call.
		removedByCodeNode = (Element) removedByCodeTag.item(0);
		
		NodeList passwordTag = mDocument.getElementsByTagName(XML_TAG_PASSWORD);
		mPasswordNode = (Element) passwordTag.item(0);

		NodeList expeditionIdTags = mDocument.getElementsByTagName(XML_TAG_EXPEDITION_ID);
		mExpeditionIdNode = (Element) expeditionIdTags.item(0);

		// Keyboard is optional. getDefaultKeys and getPressedKeys return null when it is absent.
		NodeList keyboardList = mDocument.getElementsByTagName(XML_KEYBOARD);
		if (keyboardList != null) {
			mKeyboardNode = (Element) keyboardList.item(0);
		}
		else {
			mKeyboardNode = null;
		}

		// AdditionalCodes is optional. Without it getAdditionalCodes returns an empty list and
		// setAdditionalCodeAnswered does nothing.
		NodeList additionalCodeTags = mDocument.getElementsByTagName(XML_TAG_ADDITIONAL_CODES);
		if(additionalCodeTags != null) { 
			mAdditionalCodeNode = (Element) additionalCodeTags.item(0);
		}
	}

	/**
	 * Collects the Path of every Key under the first Default inside Keyboard, at any depth, in
	 * document order. Returns null, not an empty list, when Keyboard or Default is absent. A Key
	 * without Path throws NullPointerException out of the method.
	 */
	public ArrayList<String> getDefaultKeys() {
		ArrayList<String> keys = new ArrayList<String>();

		if (mKeyboardNode != null) {
			NodeList nodes = mKeyboardNode.getElementsByTagName(XML_DEFAULT);
			if (nodes != null) {

				Element defaultElement = (Element) nodes.item(0);

				if (defaultElement != null) {
					NodeList defaults = defaultElement.getElementsByTagName(XML_KEY);
					// One entry is added per Key, so repeated paths stay in the list.
					for (int i = 0; i != defaults.getLength(); i++) {
						Node node = defaults.item(i);
						String s = node.getAttributes().getNamedItem(XML_ATTRIBUTE_PATH).getTextContent();
						keys.add(s);
					}
				}
				else {
					keys = null;
				}

			} else {
				keys = null;
			}
		}
		else {
			keys = null;
		}

		return keys; 
	}

	/**
	 * Reads the Path of each direct element child of the first Pressed under Keyboard, whatever
	 * its tag name, unlike getDefaultKeys, which takes only Key descendants. Returns null when
	 * Keyboard or Pressed is absent; an element child without Path throws.
	 */
	public ArrayList<String> getPressedKeys() {
		ArrayList<String> keys = new ArrayList<String>();

		if (mKeyboardNode != null) {
			NodeList nodes = mKeyboardNode.getElementsByTagName(XML_PRESSED);
			if (nodes != null) {

				Element pressedElement = (Element) nodes.item(0);

				if (pressedElement != null) {
					NodeList presseds = pressedElement.getChildNodes();
					for (int i = 0; i != presseds.getLength(); i++) {
						Node node = presseds.item(i);
						// the text between the children, such as indentation, holds no key
						if (node.getNodeType() != Node.ELEMENT_NODE)
							continue;
						String s = node.getAttributes().getNamedItem(XML_ATTRIBUTE_PATH).getNodeValue();
						keys.add(s);
					}
				}
				else {
					keys = null;
				}

			} else {
				keys = null;
			}
		}
		else {
			keys = null;
		}

		return keys; 
	}

	/**
	 * Text of the first Password element, including any surrounding whitespace. Throws
	 * NullPointerException when there is none.
	 */
	public String getPassword() {
		return mPasswordNode.getTextContent();
	}

	/**
	 * Integer.parseInt does not trim, so text such as " 12 " or a newline-indented value throws
	 * NumberFormatException. A missing ExpeditionId throws NullPointerException.
	 */
	public int getExpeditionId() {
		int id = Integer.parseInt(mExpeditionIdNode.getTextContent());
		return id;
	}

	/**
	 * Returns "" when the Scenario element or its NotepadName attribute is absent; the
	 * NullPointerException from either lookup signals this.
	 */
	public String getNotepadName() {
		String s = "";
		try {
			s = mScenarioNode.getAttributes().getNamedItem(XML_ATTRIBUTE_NOTEPAD_NAME).getNodeValue();
		}
		catch (NullPointerException e) {}

		return s;
	}

	/**
	 * Scans scenario directories in order and returns the Code of the first one whose Time
	 * attribute equals "true", ignoring case. Directories lacking Time throw inside the try and
	 * are passed over. If a marked one lacks Code, that exception is swallowed too, and the scan
	 * goes on to later directories.
	 */
	public String getGlobalKey() {
		for (int i = 0; i < mScenarioDirectories.size(); ++i) {
			try {
				if (mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_TAG_TIME_STOP).getNodeValue().compareToIgnoreCase("true") == 0) {
					return mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();
				}
			}
			catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Same scan as getGlobalKey, returning the first CodeValidMessage found among directories
	 * marked by Time, or null when there is none.
	 */
	public String getGlobalKeyMessage() {
		for (int i = 0; i < mScenarioDirectories.size(); ++i) {
			try {
				if (mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_TAG_TIME_STOP).getNodeValue().compareToIgnoreCase("true") == 0) {
					return mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_VALID_CODE).getNodeValue();
				}
			}
			catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Once a marked directory is found, the method stops there: a missing or non-numeric Marks
	 * yields 0 at once instead of trying later directories. Example: Marks="15" returns 15,
	 * Marks="x" returns 0.
	 */
	public int getGlobalKeyScore() {
		for (int i = 0; i < mScenarioDirectories.size(); ++i) {
			try {
				if (mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_TAG_TIME_STOP).getNodeValue().compareToIgnoreCase("true") == 0) {
					try {
						return Integer.parseInt(mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_MARKS).getNodeValue());
					}
					catch (Exception e) {}
					return 0;
				}
			}
			catch (Exception e) {}
		}
		return 0;
	}

	/**
	 * Position of the first marked directory in mScenarioDirectories, which counts Video children
	 * as well as Directory ones, or -1 when none is marked. The same position holds that directory
	 * in the list getScenarioDirectories returns.
	 */
	public int getFinishDirectoryIndex() {
		for (int i = 0; i < mScenarioDirectories.size(); ++i) {
			try {
				if (mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_TAG_TIME_STOP).getNodeValue().compareToIgnoreCase("true") == 0) {
					return i;
				}
			}
			catch (Exception e) {}
		}
		return -1;
	}

	/**
	 * Returns "" when Reference or its ReferenceName attribute is absent.
	 */
	public String getReferenceName() {
		String s = "";
		try {
			s = mReferenceNode.getAttributes().getNamedItem(XML_ATTRIBUTE_REFERENCE_NAME).getNodeValue();
		}
		catch (NullPointerException e) {}

		return s;
	}

	/**
	 * Returns "" when Letter or its LetterName attribute is absent.
	 */
	public String getLetterName() {
		String s = "";
		try {
			s = mLetterNode.getAttributes().getNamedItem(XML_ATTRIBUTE_LETTER_NAME).getNodeValue();
		}
		catch (NullPointerException e) {}

		return s;
	}

	/**
	 * Returns "" when Hint or its HintName attribute is absent.
	 */
	public String getHintName() {
		String s = "";
		try {
			s = mHintNode.getAttributes().getNamedItem(XML_ATTRIBUTE_HINT_NAME).getNodeValue();
		}
		catch (NullPointerException e) {}

		return s;
	}

	/**
	 * Unlike the name getters, a missing RemoveDate yields null rather than "". The string is
	 * returned as written, unparsed.
	 */
	public String getRemoveDate() {
		String s = null;
		try {
			s = mScenarioNode.getAttributes().getNamedItem(XML_ATTRIBUTE_REMOVE_DATE).getNodeValue();
		}
		catch (NullPointerException e) {}

		return s;
	}

	/**
	 * Any failure gives 0, whether the Scenario element is missing, the attribute is missing or
	 * its text is not an integer.
	 */
	public int getHoursToRemove() {
		int i = 0;
		try {
			i = Integer.parseInt(mScenarioNode.getAttributes().getNamedItem(XML_ATTRIBUTE_HOURS_TO_REMOVE).getNodeValue());
		}
		catch (Exception e) {}

		return i;
	}

	/**
	 * Pairs attributes Time1 to Time5 with Message1 to Message5 on GameTimer and returns each
	 * usable pair as "time|message", both trimmed. getAttribute gives "" for an absent attribute,
	 * so pairs with either side empty are dropped, as are times that parse to 0. A non-numeric
	 * time throws and is skipped. Example: Time2=" 1.5 " and Message2="Hurry" give "1.5|Hurry".
	 */
	public Set<String> getNotificationsWithTime() {
		// Capacity matches the five possible pairs. Identical pairs collapse in the set, which
		// keeps no order.
		Set<String> messages = new HashSet<String>(5);
		for (int i = 1; i < 6; ++i) {
			try {
				String time = mGameTimer.getAttribute("Time" + i).trim();
				String message = mGameTimer.getAttribute("Message" + i).trim();
				// The time is kept as the trimmed text, not the parsed number, so "2" and "2.0"
				// give different entries.
				if (!message.isEmpty() && !time.isEmpty() && Float.valueOf(time) != 0) {
					messages.add(time + "|" + message);
				}
			}
			catch (Exception e) {}
		}
		return messages;
	}
	
	/**
	 * Whole hours from GameTimer's FullTime. A fractional value such as "1.5", an absent attribute
	 * or a missing GameTimer all give 0.
	 */
	public int getHoursForGame() {
		int i = 0;
		try {
			i = Integer.parseInt(mGameTimer.getAttribute(XML_ATTRIBUTE_FULL_TIME));
		}
		catch (Exception e) {}

		return i;
	}

	/**
	 * Keeps direct children named Directory or Video, so text and other elements are dropped.
	 * Example: children Directory, text, Video, Image give a list of two. A null node makes
	 * getChildNodes throw, and the method then returns null.
	 */
	private ArrayList<Node> getChilds(Node node) {
		ArrayList<Node> nodes = new ArrayList<Node>();

		try {
			NodeList childs = node.getChildNodes();

			for (int i = 0; i != childs.getLength(); i++) {
				Node n = childs.item(i);
				// Names are compared exactly, so directory or video in another case are not kept.
				if (n.getNodeName().equals(XML_TAG_DIRECTORY) || n.getNodeName().equals(XML_TAG_VIDEO)) {
					nodes.add(n);
				}
			}
		} catch (Exception e) {
			nodes = null;
		}

		return nodes;
	}

	/**
	 * Name is required: a helper directory without it throws NullPointerException out of the
	 * method. Password is optional and stays null. Returns null, not an empty list, when there are
	 * no helper directories.
	 */
	public ArrayList<HelperDirectory> getHelperDirectoryNames() {
		ArrayList<HelperDirectory> names = new ArrayList<HelperDirectory>();
		for (int i = 0; i != mHelperDirectories.size(); i++) {
			String name = mHelperDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_NAME).getNodeValue();
			String password = null;
			try {
				password = mHelperDirectories.get(i).getAttributes().getNamedItem("Password").getNodeValue();
			} catch (Exception e) {}

			names.add(new HelperDirectory(name, password));
		}

		if (names.size() == 0) {
			names = null;
		}
		return names;
	}

	/**
	 * Image children of the directory at directoryIndex in dirs. A null list or an out-of-range
	 * index, negative included, makes the lookup throw, and null is returned.
	 */
	private ArrayList<Node> getDirectoryFiles(ArrayList<Node> dirs,
			int directoryIndex) {
		ArrayList<Node> nodes = new ArrayList<Node>();

		NodeList childs;
		try {
			childs = dirs.get(directoryIndex).getChildNodes();
		} catch (Exception e) {
			return null;
		}

		// Only Image children are kept, in document order.
		for (int i = 0; i != childs.getLength(); i++) {
			Node n = childs.item(i);
			if (n.getNodeName().equals(XML_TAG_IMAGE)) {
				nodes.add(n);
			}
		}

		return nodes;
	}
	
	/**
	 * Returns null when directoryIndex is at or past the end of the helper list. Each Image must
	 * carry FullPath, otherwise NullPointerException escapes; VideoFilePath and Scaled are
	 * optional.
	 */
	public ArrayList<DirectoryElement> getFilesFromHelperDirectory(int directoryIndex) {

		ArrayList<DirectoryElement> directoryElements;

		if (directoryIndex >= mHelperDirectories.size()) {
			directoryElements = null;
		} else {
			directoryElements = new ArrayList<DirectoryElement>();
			ArrayList<Node> childs = getDirectoryFiles(mHelperDirectories,
					directoryIndex);
			for (int i = 0; i != childs.size(); i++) {
				String path = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();

				if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
					
					String videoFilePath = null;
					try {
						videoFilePath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
							.getNodeValue();
					} catch (Exception e) {
					}
					boolean scaled = false;
					try {
						// Boolean.parseBoolean gives true only for "true", ignoring case, so "yes"
						// or "1" give false, as does an absent attribute.
						scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_SCALED)
							.getNodeValue());
					} catch (Exception e) {
					}
					Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
					directoryElements.add(new HelperImage(path, videoFilePath, scaled));
					
				} else if (childs.get(i).getNodeName().equals(XML_TAG_VIDEO)) {
					directoryElements.add(new VideoElement(path));
				}
			}
		}

		return directoryElements;
	}
	
	/**
	 * Builds one ReferenceDirectory per Directory or Video child of Reference, in order. Missing
	 * Code gives "", missing or non-numeric Marks gives 0, and missing messages stay null.
	 */
	public ArrayList<ReferenceDirectory> getReferenceDirectories() {
		ArrayList<ReferenceDirectory> dirs = new ArrayList<ReferenceDirectory>();

		for (int i = 0; i != mReferenceDirectories.size(); i++) {
			String code = "";
			try {
				code = mReferenceDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();
			} catch (Exception e) {}

			int marks = 0;
			try {
				marks = Integer.parseInt(mReferenceDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_MARKS).getNodeValue());
			} catch (Exception e) {}

			String messageValid = null;
			try {
				messageValid = mReferenceDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VALID_CODE).getNodeValue();
				
				Log.d(TAG, "Valid: " + messageValid);
			} catch (Exception e) {
			}

			String messageInvalid = null;
			try {
				messageInvalid = mReferenceDirectories.get(i)
						.getAttributes()
						.getNamedItem(XML_ATTRIBUTE_INVALID_CODE)
						.getNodeValue();
				Log.d(TAG, "Invalid: " + messageInvalid);
			} catch (Exception e) {
			}
			
			// Images are read by the same index i, so the directory list and the image lookup
			// refer to the same child.
			ArrayList<DirectoryElement> images = getImagesFromReferenceDirectory(i);
			ReferenceDirectory directory = new ReferenceDirectory(code, images, marks,
					messageValid, messageInvalid);
			dirs.add(directory);
		}

		return dirs;
	}
	
	/**
	 * Same shape as getReferenceDirectories, over the children of Letter and with LetterImage
	 * entries.
	 */
	public ArrayList<LetterDirectory> getLetterDirectories() {
		ArrayList<LetterDirectory> dirs = new ArrayList<LetterDirectory>();

		for (int i = 0; i != mLetterDirectories.size(); i++) {
			String code = "";
			try {
				code = mLetterDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();
			} catch (Exception e) {}

			int marks = 0;
			try {
				marks = Integer.parseInt(mLetterDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_MARKS).getNodeValue());
			} catch (Exception e) {}

			String messageValid = null;
			try {
				messageValid = mLetterDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VALID_CODE).getNodeValue();
				
				Log.d(TAG, "Valid: " + messageValid);
			} catch (Exception e) {
			}

			String messageInvalid = null;
			try {
				messageInvalid = mLetterDirectories.get(i)
						.getAttributes()
						.getNamedItem(XML_ATTRIBUTE_INVALID_CODE)
						.getNodeValue();
				Log.d(TAG, "Invalid: " + messageInvalid);
			} catch (Exception e) {
			}
			
			ArrayList<DirectoryElement> images = getImagesFromLetterDirectory(i);
			LetterDirectory directory = new LetterDirectory(code, images, marks,
					messageValid, messageInvalid);
			dirs.add(directory);
		}

		return dirs;
	}
	
	/**
	 * Hint directories carry no code, marks or messages; only their images are read, one
	 * HintDirectory per child of Hint.
	 */
	public ArrayList<HintDirectory> getHintDirectories() {
		ArrayList<HintDirectory> dirs = new ArrayList<HintDirectory>();

		for (int i = 0; i != mHintDirectories.size(); i++) {
			ArrayList<DirectoryElement> images = getImagesFromHintDirectory(i);
			HintDirectory directory = new HintDirectory(images);
			dirs.add(directory);
		}

		return dirs;
	}

	/**
	 * Every Image needs FullPath or the method throws. The VideoFilePath attribute feeds both the
	 * image video and the tip video. MarksBan defaults to 0, the other tip fields to null and
	 * Scaled to false.
	 */
	private ArrayList<DirectoryElement> getImagesFromReferenceDirectory(int directoryIndex) {
		ArrayList<DirectoryElement> directoryElements = new ArrayList<DirectoryElement>();

		ArrayList<Node> childs = getDirectoryFiles(mReferenceDirectories, directoryIndex);
		for (int i = 0; i != childs.size(); i++) {
			String path = childs.get(i).getAttributes()
					.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
					
			if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
				
				String tipPath = null;
				try {
					tipPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String videoFilePath = null;
				try {
					videoFilePath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				int tipMarks;
				try {
					tipMarks = Integer.parseInt(childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_MARKS_BAN).getNodeValue());
				} catch (Exception e) {
					tipMarks = 0;
				}
				String tipDescription = null;
				try {
					tipDescription = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_DESCRIPTION).getNodeValue();
				} catch (Exception e) {
				}
				String tipVideoPath = null;
				try {
					tipVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				boolean scaled = false;
				try {
					scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_SCALED)
						.getNodeValue());
				} catch (Exception e) {
				}
				Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
				directoryElements.add(new ReferenceImage(path, videoFilePath, tipPath, tipVideoPath, tipMarks, tipDescription, scaled));
			}
		}

		return directoryElements;
	}
	
	/**
	 * Reads the same attributes, with the same defaults, as getImagesFromReferenceDirectory,
	 * producing LetterImage entries.
	 */
	private ArrayList<DirectoryElement> getImagesFromLetterDirectory(int directoryIndex) {
		ArrayList<DirectoryElement> directoryElements = new ArrayList<DirectoryElement>();

		ArrayList<Node> childs = getDirectoryFiles(mLetterDirectories, directoryIndex);
		for (int i = 0; i != childs.size(); i++) {
			String path = childs.get(i).getAttributes()
					.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
					
			if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
				
				String tipPath = null;
				try {
					tipPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String videoFilePath = null;
				try {
					videoFilePath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				int tipMarks;
				try {
					tipMarks = Integer.parseInt(childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_MARKS_BAN).getNodeValue());
				} catch (Exception e) {
					tipMarks = 0;
				}
				String tipDescription = null;
				try {
					tipDescription = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_DESCRIPTION).getNodeValue();
				} catch (Exception e) {
				}
				String tipVideoPath = null;
				try {
					tipVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				boolean scaled = false;
				try {
					scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_SCALED)
						.getNodeValue());
				} catch (Exception e) {
				}
				Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
				directoryElements.add(new LetterImage(path, videoFilePath, tipPath, tipVideoPath, tipMarks, tipDescription, scaled));
			}
		}

		return directoryElements;
	}
	
	/**
	 * Only FullPath, VideoFilePath and Scaled are read for hint images, and FullPath is required.
	 */
	private ArrayList<DirectoryElement> getImagesFromHintDirectory(int directoryIndex) {
		ArrayList<DirectoryElement> directoryElements = new ArrayList<DirectoryElement>();

		ArrayList<Node> childs = getDirectoryFiles(mHintDirectories, directoryIndex);
		for (int i = 0; i != childs.size(); i++) {
			String path = childs.get(i).getAttributes()
					.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
					
			if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
				
				String videoFilePath = null;
				try {
					videoFilePath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_HINT_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				boolean scaled = false;
				try {
					scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_SCALED)
						.getNodeValue());
				} catch (Exception e) {
				}
				Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
				directoryElements.add(new HintImage(path, videoFilePath, scaled));
			}
		}

		return directoryElements;
	}
	
	/**
	 * Null means there is no Unremove directory or some lookup failed, for example an Image
	 * without FullPath. An empty list means the directory has no Image children.
	 */
	public ArrayList<UnremoveDirectoryImage> getUnremoveImages() {
		ArrayList<UnremoveDirectoryImage> images = new ArrayList<UnremoveDirectoryImage>();
		try {
			// Index 0 is the first Directory or Video child of Unremove.
			ArrayList<Node> childs = getDirectoryFiles(mUnremoveDirectory, 0);
			if (childs == null) {
				images = null;
			}
			else {
				for (int i = 0; i != childs.size(); i++) {
					String path = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
							
					String videoPath = null;
					try {
						videoPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_VIDEO_FILE_PATH)
							.getNodeValue();
					} catch (Exception e) {
					}
						
					images.add(new UnremoveDirectoryImage(path, videoPath));
				}
			}
		} catch (Exception e) {
			images = null;
		}

		return images;
	}
	
	/**
	 * Scenario images add ReferPath, LetterPath and ReferenceVideoFilePath to the tip fields. Each
	 * optional attribute defaults to null, MarksBan to 0 and Scaled to false, while FullPath is
	 * required.
	 */
	private ArrayList<DirectoryElement> getImagesFromScenarioDirectory(int directoryIndex) {
		ArrayList<DirectoryElement> directoryElements = new ArrayList<DirectoryElement>();

		ArrayList<Node> childs = getDirectoryFiles(mScenarioDirectories, directoryIndex);
		for (int i = 0; i != childs.size(); i++) {
			String path = childs.get(i).getAttributes()
					.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
					
			if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
				
				String tipPath = null;
				try {
					tipPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String tipDescription = null;
				try {
					tipDescription = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_DESCRIPTION).getNodeValue();
				} catch (Exception e) {
				}
				String referPath = null;
				try {
					referPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_REFER_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String letterPath = null;
				try {
					letterPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_LETTER_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String videoFilePath = null;
				try {
					videoFilePath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				int tipMarks;
				try {
					tipMarks = Integer.parseInt(childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_MARKS_BAN).getNodeValue());
				} catch (Exception e) {
					tipMarks = 0;
				}
				
				String mainVideoPath = null;
				try {
					mainVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				String referVideoPath = null;
				try {
					referVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_REFERENCE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				boolean scaled = false;
				try {
					scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_SCALED)
						.getNodeValue());
				} catch (Exception e) {
				}
				Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
				directoryElements.add(new ScenarioImage(path, videoFilePath, tipPath, tipMarks, tipDescription, referPath, letterPath, referVideoPath, scaled));
				
			}
		}

		return directoryElements;
	}

	/**
	 * Builds one ScenarioDirectory per entry of mScenarioDirectories, in order, so
	 * getFinishDirectoryIndex gives a valid position in this list.
	 */
	public ArrayList<ScenarioDirectory> getScenarioDirectories() {
		ArrayList<ScenarioDirectory> dirs = new ArrayList<ScenarioDirectory>();
		
		// A missing Scenario section leaves the list null, and an empty list is returned instead.
		if (mScenarioDirectories == null)
			dirs = new ArrayList<ScenarioDirectory>();
		else {
			for (int i = 0; i != mScenarioDirectories.size(); i++) {
				String code = "";
				try {
					code = mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();
				} catch (Exception e) {}

				int marks = 0;
				try {
					marks = Integer.parseInt(mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_MARKS).getNodeValue());
				} catch (Exception e) {}

				String name = "";
				try {
					name = mScenarioDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_NAME).getNodeValue();
				} catch (Exception e) {}

				String messageValid = null;
				try {
					messageValid = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_VALID_CODE).getNodeValue();
					
					Log.d(TAG, "Valid: " + messageValid);
				} catch (Exception e) {
				}

				String messageInvalid = null;
				try {
					messageInvalid = mScenarioDirectories.get(i)
							.getAttributes()
							.getNamedItem(XML_ATTRIBUTE_INVALID_CODE)
							.getNodeValue();
					Log.d(TAG, "Invalid: " + messageInvalid);
				} catch (Exception e) {
				}
				ArrayList<DirectoryElement> images = getImagesFromScenarioDirectory(i);
				ScenarioDirectory directory = new ScenarioDirectory(code, marks, images,
						messageValid, messageInvalid, name);

				// A fail slot is filled only when both FailKeyN and FailMessageN exist; if either
				// is missing, the slot is set to ("", "", 0). FailPointN is optional and defaults
				// to 0. Example: FailKey1="abc" and FailMessage1="No" with no FailPoint1 give
				// ("abc", "No", 0).
				try {
					String key1 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_KEY1).getNodeValue();
					String message1 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE1).getNodeValue();
					int fp1;
					try {
						fp1 = Integer.parseInt( mScenarioDirectories.get(i).getAttributes()
								.getNamedItem(XML_ATTRIBUTE_FAIL_POINT1).getNodeValue());
					} catch (Exception e) {
						fp1 = 0;
					}
						directory.setFailKey1(key1, message1, fp1);
				} catch (Exception e) {
					directory.setFailKey1("", "", 0);
				}

				try {
					String key2 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_KEY2).getNodeValue();
					String message2 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE2).getNodeValue();
					int fp2;
					try {
						fp2 = Integer.parseInt( mScenarioDirectories.get(i).getAttributes()
								.getNamedItem(XML_ATTRIBUTE_FAIL_POINT2).getNodeValue());
					} catch (Exception e) {
						fp2 = 0;
					}
						directory.setFailKey2(key2, message2, fp2);
				} catch (Exception e) {
					directory.setFailKey2("", "", 0);
				}
				
				try {
					String key3 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_KEY3).getNodeValue();
					String message3 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE3).getNodeValue();
					int fp3;
					try {
						fp3 = Integer.parseInt( mScenarioDirectories.get(i).getAttributes()
								.getNamedItem(XML_ATTRIBUTE_FAIL_POINT3).getNodeValue());
					} catch (Exception e) {
						fp3 = 0;
					}
						directory.setFailKey3(key3, message3, fp3);
				} catch (Exception e) {
					directory.setFailKey3("", "", 0);
				}
				
				try {
					String key4 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_KEY4).getNodeValue();
					String message4 = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE4).getNodeValue();
					int fp4;
					try {
						fp4 = Integer.parseInt( mScenarioDirectories.get(i).getAttributes()
								.getNamedItem(XML_ATTRIBUTE_FAIL_POINT4).getNodeValue());
					} catch (Exception e) {
						fp4 = 0;
					}
						directory.setFailKey4(key4, message4, fp4);
				} catch (Exception e) {
					directory.setFailKey4("", "", 0);
				}
				
				// An absent FailExit becomes "" rather than null.
				try {
					String failExit = mScenarioDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_EXIT).getNodeValue();
					
					directory.setFailExit(failExit);
				} catch (Exception e) {
					directory.setFailExit("");
				}
				dirs.add(directory);
			}
		}
		return dirs;
	}
	
	/**
	 * Builds ScenarioDirectory objects from the FailExit section with the same attribute rules as
	 * getScenarioDirectories, plus MainDirectory. The FailExit section must exist, since
	 * mFailDirectories is null otherwise and size() throws.
	 */
	public ArrayList<ScenarioDirectory> getFailDirectories() {
		ArrayList<ScenarioDirectory> dirs = new ArrayList<ScenarioDirectory>();

		for (int i = 0; i != mFailDirectories.size(); i++) {
			String code = "";
			try {
				code = mFailDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();
			} catch (Exception e) {}

			int marks = 0;
			try {
				marks = Integer.parseInt(mFailDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_MARKS).getNodeValue());
			} catch (Exception e) {}

			String messageValid = null;
			try {
				messageValid = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VALID_CODE).getNodeValue();
				
				Log.d(TAG, "Valid: " + messageValid);
			} catch (Exception e) {
			}

			String messageInvalid = null;
			try {
				messageInvalid = mFailDirectories.get(i)
						.getAttributes()
						.getNamedItem(XML_ATTRIBUTE_INVALID_CODE)
						.getNodeValue();
				Log.d(TAG, "Invalid: " + messageInvalid);
			} catch (Exception e) {
			}
			ArrayList<DirectoryElement> images = getImagesFromFailDirectory(i);
			String name = "";
			try {
				name = mFailDirectories.get(i).getAttributes().getNamedItem(XML_ATTRIBUTE_NAME).getNodeValue();
			} catch (Exception e) {}
			
			ScenarioDirectory directory = new ScenarioDirectory(code, marks, images,
					messageValid, messageInvalid, name);

			try {
				String key1 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_KEY1).getNodeValue();
				String message1 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE1).getNodeValue();
				int fp1;
				try {
					fp1 = Integer.parseInt( mFailDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_POINT1).getNodeValue());
				} catch (Exception e) {
					fp1 = 0;
				}
					directory.setFailKey1(key1, message1, fp1);
			} catch (Exception e) {
				directory.setFailKey1("", "", 0);
			}

			try {
				String key2 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_KEY2).getNodeValue();
				String message2 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE2).getNodeValue();
				int fp2;
				try {
					fp2 = Integer.parseInt( mFailDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_POINT2).getNodeValue());
				} catch (Exception e) {
					fp2 = 0;
				}
					directory.setFailKey2(key2, message2, fp2);
			} catch (Exception e) {
				directory.setFailKey2("", "", 0);
			}
			
			try {
				String key3 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_KEY3).getNodeValue();
				String message3 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE3).getNodeValue();
				int fp3;
				try {
					fp3 = Integer.parseInt( mFailDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_POINT3).getNodeValue());
				} catch (Exception e) {
					fp3 = 0;
				}
					directory.setFailKey3(key3, message3, fp3);
			} catch (Exception e) {
				directory.setFailKey3("", "", 0);
			}
			
			try {
				String key4 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_KEY4).getNodeValue();
				String message4 = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_MESSAGE4).getNodeValue();
				int fp4;
				try {
					fp4 = Integer.parseInt( mFailDirectories.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_FAIL_POINT4).getNodeValue());
				} catch (Exception e) {
					fp4 = 0;
				}
					directory.setFailKey4(key4, message4, fp4);
			} catch (Exception e) {
				directory.setFailKey4("", "", 0);
			}
			
			try {
				String failExit = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_FAIL_EXIT).getNodeValue();
				
				directory.setFailExit(failExit);
			} catch (Exception e) {
				directory.setFailExit("");
			}
			
			// An absent MainDirectory gives "".
			try {
				String mainDir = mFailDirectories.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_MAIN_DIR).getNodeValue();
				
				directory.setMainDirectory(mainDir);
			} catch (Exception e) {
				directory.setMainDirectory("");
			}
			dirs.add(directory);
		}

		return dirs;
	}
	
	/**
	 * Same attribute rules as getImagesFromScenarioDirectory, applied to FailExit directories; the
	 * entries are ScenarioImage objects too.
	 */
	private ArrayList<DirectoryElement> getImagesFromFailDirectory(int directoryIndex) {
		ArrayList<DirectoryElement> directoryElements = new ArrayList<DirectoryElement>();

		ArrayList<Node> childs = getDirectoryFiles(mFailDirectories, directoryIndex);
		for (int i = 0; i != childs.size(); i++) {
			String path = childs.get(i).getAttributes()
					.getNamedItem(XML_ATTRIBUTE_FULL_PATH).getNodeValue();
					
			if (childs.get(i).getNodeName().equals(XML_TAG_IMAGE)) {
				
				String tipPath = null;
				try {
					tipPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_PATH).getNodeValue();
				} catch (Exception e) {
				}
				String tipDescription = null;
				try {
					tipDescription = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_TIP_DESCRIPTION).getNodeValue();
				} catch (Exception e) {
				}
				String letterPath = null;
				try {
					letterPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_LETTER_PATH).getNodeValue();
				} catch (Exception e) {
				}
				
				String referPath = null;
				try {
					referPath = childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_REFER_PATH).getNodeValue();
				} catch (Exception e) {
				}
				
				String videoFilePath = null;
				try {
					videoFilePath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				int tipMarks;
				try {
					tipMarks = Integer.parseInt(childs.get(i).getAttributes()
							.getNamedItem(XML_ATTRIBUTE_MARKS_BAN).getNodeValue());
				} catch (Exception e) {
					tipMarks = 0;
				}
				
				String mainVideoPath = null;
				try {
					mainVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				String referVideoPath = null;
				try {
					referVideoPath = childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_REFERENCE_VIDEO_FILE_PATH)
						.getNodeValue();
				} catch (Exception e) {
				}
				
				boolean scaled = false;
				try {
					scaled = Boolean.parseBoolean(childs.get(i).getAttributes()
						.getNamedItem(XML_ATTRIBUTE_SCALED)
						.getNodeValue());
				} catch (Exception e) {
				}
				
				Log.d("scaled_result", " scaled = "+scaled+" for path = "+path);
				directoryElements.add(new ScenarioImage(path, videoFilePath, tipPath, tipMarks, tipDescription, referPath, letterPath, referVideoPath, scaled));
				
			}
		}

		return directoryElements;
	}

	/**
	 * Reads Code, Message, Mark and Answered from each child of AdditionalCodes. A child is
	 * skipped when it lacks any of them, has a non-integer Mark or is a text node, which has no
	 * attributes. Returns an empty list without AdditionalCodes.
	 */
	public List<AdditionalCode> getAdditionalCodes() {
		List<AdditionalCode> codes = new ArrayList<AdditionalCode>();

		if(mAdditionalCodeNode != null) {
			NodeList childs = mAdditionalCodeNode.getChildNodes();

			for(int i = 0; i != childs.getLength(); ++i) {
				try {
					Node child = childs.item(i);

					String code = child.getAttributes().getNamedItem(XML_ATTR_CODE_CODE).getNodeValue();
					String message = child.getAttributes().getNamedItem(XML_ATTR_CODE_MESSAGE).getNodeValue();
					// Mark goes through Integer.parseInt, so "5" works but "5.0" or " 5" cause the
					// child to be skipped.
					int mark = Integer.parseInt(child.getAttributes().getNamedItem(XML_ATTR_CODE_MARK).getNodeValue());
					boolean isAnswered = Boolean.parseBoolean(child.getAttributes().getNamedItem(XML_ATTR_IS_ANSWERED).getNodeValue());

					AdditionalCode additionalCode = new AdditionalCode(code, message, mark, isAnswered);

					codes.add(additionalCode);
				}
				catch (Exception e) {}
			}
		}

		return codes;
	}

	/**
	 * Finds the first child whose Code equals code.getCode() and sets its Answered attribute to
	 * "true" in the DOM, then writes the whole document back through saveScenario. Later
	 * getAdditionalCodes calls on this instance see the change at once. If the matching child has
	 * no Answered attribute, it throws before saving, and the scan goes on.
	 */
	public void setAdditionalCodeAnswered(AdditionalCode code) {					
		if(mAdditionalCodeNode != null) {
			NodeList childs = mAdditionalCodeNode.getChildNodes();
			
			for(int i = 0; i != childs.getLength(); ++i) {
				Node answeredCode = childs.item(i);
				
				try {
					String childCode = answeredCode.getAttributes().getNamedItem(XML_ATTR_CODE_CODE).getNodeValue();
					
					// The comparison is exact and case-sensitive. A null getCode() throws here, so
					// every child is passed over.
					if(code.getCode().equals(childCode)) {						
						answeredCode.getAttributes().getNamedItem(XML_ATTR_IS_ANSWERED).setNodeValue("true");
						
						// An IOException from saving is dropped here, so the change to the
						// in-memory tree stands either way.
						try {
							saveScenario(mDocument);
						} catch (IOException e) {
						}
						
						// Stops at the first match, so later children with the same code stay
						// unanswered.
						break;
					}
				}
				catch (Exception e) {}
			}			
		}
	}
	
	/**
	 * Serializes the document into memory and stores the text in Config, replacing the scenario
	 * setUp parsed. A transformation error is printed, and whatever reached the buffer is still
	 * stored.
	 */
	private void saveScenario(Document doc) throws IOException {
		TransformerFactory factory = TransformerFactory.newInstance();
	    Transformer transformer = null;
		try {
			transformer = factory.newTransformer();
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	    
	    Properties outFormat = new Properties();
        // Indenting adds line breaks between elements. Keeping the declaration makes the saved
        // text name UTF-8 as its encoding.
        outFormat.setProperty( OutputKeys.INDENT, "yes" );
        outFormat.setProperty( OutputKeys.METHOD, "xml" );
        outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
        outFormat.setProperty( OutputKeys.VERSION, "1.0" );
        outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.setOutputProperties( outFormat );

        // Only the root element's subtree is serialized, so nodes outside it, such as top-level
        // comments, are not written back.
        DOMSource domSource = new DOMSource( doc.getDocumentElement() );
        OutputStream output = new ByteArrayOutputStream();
        
        StreamResult result = new StreamResult( output );

        try {
			transformer.transform( domSource, result );
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
        
        config.setupScenario(output.toString());
	}

	/**
	 * Lists the existing files named by the children of the RemovedByCode entry for code. Each
	 * path joins the external storage root, the root_path string resource,
	 * config.getCurrentScenarioFile() and the child's Name with no separators inserted, so the
	 * parts must carry their own.
	 */
	public List<File> getRemovedFilesForCode(String code) {
		List<File> result = new ArrayList<File>();

		// The result is empty when RemovedByCode or the matching entry is missing.
		Node codeElement = getElementByCode(code);

		if(codeElement != null) {
			NodeList fileNodes = codeElement.getChildNodes();

			for(int i = 0; i != fileNodes.getLength(); ++i) {
				Node fileNode = fileNodes.item(i);

				try {
					// Backslashes become slashes, so a Name of "img\a.png" is joined as
					// "img/a.png". Children without Name, and text nodes, throw and are skipped.
					String imagePath = fileNode.getAttributes().getNamedItem(XML_ATTRIBUTE_NAME).getNodeValue().replace('\\', '/');
					
					File file = new File(Environment.getExternalStorageDirectory().getPath() + context.getResources().getString(R.string.root_path) + config.getCurrentScenarioFile() + imagePath);

					// Files that do not exist are left out silently, so the list can be shorter
					// than the number of children.
					if(file.exists()) {
						result.add(file);
					}				
				}
				catch (Exception e) {}
			}
		}

		return result;
	}

	/**
	 * First child of RemovedByCode whose Code attribute equals code exactly. Children without Code
	 * are skipped, and null is returned when none matches or there is no RemovedByCode.
	 */
	private Node getElementByCode(String code) {
		if (removedByCodeNode == null)
			return null;
		NodeList codeElements = removedByCodeNode.getChildNodes();
		Node node;
		for(int i = 0; i != codeElements.getLength(); ++i) {
			node = codeElements.item(i);

			// Text nodes have no attributes, so they throw here and are passed over with the
			// children that lack Code. A null code also throws on every child, giving null.
			try {
				String codeOfElement = node.getAttributes().getNamedItem(XML_ATTRIBUTE_CODE).getNodeValue();

				if(code.equals(codeOfElement)) {
					return node;
				}
			}
			catch (Exception e) {}
		}

		return null;
	}
}
