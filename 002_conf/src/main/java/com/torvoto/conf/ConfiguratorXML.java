package com.torvoto.conf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
* {@code ConfiguratorXML} configures components from settings encoded in
* a XML file, using the SAX handlers registered on it.
*
* <blockquote><pre>
* ConfiguratorXML xmlConf = new ConfiguratorXML(file);
* try {
*   xmlConf.setContentHandler(new X_ContentHandler());
*   xmlConf.setErrorHandler(new X_ErrorHandler());
*   xmlConf.configure();
* } catch (Exception e) {
*   e.printStackTrace(System.err);
* }
* </pre></blockquote>
*/
public class ConfiguratorXML {
	/**
	 * The number of characters that the BufferedReader can buffer.
	 */
    private static int BUF_SIZE = 2048;
    
    /** The XML file that the ConfiguratorXML reads. */
    protected File file;
    
    /** The content handler used to handle events occurred in XML parsing. */
    protected ContentHandler contentHandler;
	
	/** The DTD handler. */
	protected DTDHandler dtdHandler;
	
	/** The entity resolver. */
	protected EntityResolver entityResolver;
	
	/** The error handler. */
	protected ErrorHandler errorHandler;
    
    /**
     * Instantiates a new ConfiguratorXML with the given file.
     * 
     * @param f a XML file
     */
    public ConfiguratorXML(File f) {
        // The file is not checked here. A missing or unreadable file only surfaces as an
        // IOException when configure opens it.
        file = f;
    }
    
    /**
     * Drops the reference to the XML file.
     */
    @Override
    protected void finalize() {
        file = null;
    }

    /**
     * Returns the content handler.
     *
     * @return the content handler
     */
    public ContentHandler getContentHandler() {
        return contentHandler;
    }
    
    /**
     * Sets the content handler to given content handler.
     *
     * @param contentHandler the content handler
     */
    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }
    
    /**
     * Returns the DTD handler.
     *
     * @return the DTD handler
     */
    public DTDHandler getDtdHandler() {
		return dtdHandler;
	}
    
    /**
     * Sets the DTD handler.
     *
     * @param dtdHandler the dtdHandler to set
     */
    public void setDtdHandler(DTDHandler dtdHandler) {
		this.dtdHandler = dtdHandler;
	}

	/**
	 * Returns the entity resolver.
	 *
	 * @return the entityResolver
	 */
	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	/**
	 * Sets the entity resolver.
	 *
	 * @param entityResolver the entityResolver to set
	 */
	public void setEntityResolver(EntityResolver entityResolver) {
		this.entityResolver = entityResolver;
	}
	
	/**
	 * Returns the error handler.
	 *
	 * @return the errorHandler
	 */
	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	/**
	 * Sets the error handler.
	 *
	 * @param errorHandler the errorHandler to set
	 */
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
     * Creates an XMLReader, registers the content, DTD, entity and error
     * handlers set on this instance, and parses the XML file through a
     * BufferedReader wrapped in an InputSource.
     * 
     * @throws IOException if an I/O error occurs
     * @throws SAXException if any SAX error occurs
     */
    public void configure() throws IOException, SAXException {
        
        // A new reader is made on each call, so handlers set between calls take effect on the next
        // configure.
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // The handlers are read only here, so set them before calling configure.
        xr.setContentHandler(contentHandler);
		xr.setDTDHandler(dtdHandler);
		xr.setEntityResolver(entityResolver);
		xr.setErrorHandler(errorHandler);
  
        // A character stream makes the parser ignore the document's encoding declaration. Bytes
        // are decoded with the platform default charset, buffered 2048 characters at a time.
        Reader fileReader = new BufferedReader(new FileReader(file), BUF_SIZE);
        // The reader is opened before the try block, so a failed open leaves nothing to close.
        // After that, finally releases the file even when parse throws.
        try {
            // No system ID is set, so the parser has no file location for error reports or
            // relative references.
            InputSource inputSource = new InputSource(fileReader);
            
            xr.parse(inputSource);
        } finally {
            fileReader.close();
        }
    }

} // ConfiguratorXML
