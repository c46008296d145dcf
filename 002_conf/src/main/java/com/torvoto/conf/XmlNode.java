package com.torvoto.conf;

/**
 * {@code XmlNode} is one open element of a XML file being parsed: its type (the element name),
 * the text collected inside it and the object that it configures.
 */
public class XmlNode {
	/** The element name. */
	protected String type;

	/** The text of the element; one live buffer, appended to while the element is parsed. */
	protected StringBuffer pcData;

	/** The object that the element configures, or null. */
	protected Object instanceObject;

	/**
	 * Instantiates a new XmlNode of the given type with an empty text.
	 *
	 * @param type the element name
	 */
	public XmlNode(String type) {
		this.type = type;
		this.pcData = new StringBuffer();
	}

	public StringBuffer getPcData() {
		return pcData;
	}

	public Object getInstanceObject() {
		return instanceObject;
	}

	public void setInstanceObject(Object obj) {
		instanceObject = obj;
	}
}
