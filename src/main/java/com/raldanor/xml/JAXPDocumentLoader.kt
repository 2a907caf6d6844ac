/*
 * Loads an XML document for a cache and records every external entity the parser resolves while
 * reading it. loadDocument turns the system id into a root Source, opens its stream and seeds a
 * CompositeSource with that root. parse then links a CompositeSourceDependencyListener, through
 * ResolverWrapper, into a fresh JAXPParser, so each resolved entity's system id becomes a Source
 * added to the same composite during parsing. The resulting SourceEntry's hasChanged delegates to
 * that composite's wasModified. Creation, IO and SAX failures all reach the caller as
 * DocumentCreateException.
 */
package com.raldanor.xml

import com.raldanor.common.utils.sources.CompositeSource
import com.raldanor.common.utils.sources.Source
import com.raldanor.common.utils.sources.SourceCreateException
import com.raldanor.common.utils.sources.SourceFactory
import java.io.IOException
import java.io.InputStream
import mu.KotlinLogging
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val log = KotlinLogging.logger {}

class JAXPDocumentLoader(
    private val resolver: EntityResolver2,
    private val sourceFactory: SourceFactory
) : DefaultDocumentCache.DocumentLoader<JAXPDocumentLoader.SourceEntry> {

    /**
     * Pairs a parsed Document with the Source it came from; staleness is whatever
     * source.wasModified reports, which for loadDocument's entries is the composite of the root
     * and its dependencies.
     */
    data class SourceEntry(private val source: Source, private val document: Document) :
        DefaultDocumentCache.DocumentEntry {
        override fun hasChanged(): Boolean {
            return source.wasModified()
        }

        override fun document(): Document {
            return document
        }

        override fun toString(): String {
            return "Document($source)"
        }
    }

    /**
     * Called once per system id an entity resolution produced; a SAXException or IOException
     * thrown here is declared so it can leave the resolver and abort the parse.
     */
    interface DependencyListener {
        @Throws(SAXException::class, IOException::class)
        fun addDependency(systemId: String): Unit
    }

    /**
     * A new wrapper and parser are built for each parse, so dependencies reach only the listener
     * of the document being loaded.
     */
    private fun parser(listener: DependencyListener): DocParser {
        return JAXPParser(ResolverWrapper(resolver, listener))
    }

    /**
     * Delegates to the wrapped resolver and reports every resolved entity to the listener.
     */
    class ResolverWrapper(private val resolver: EntityResolver2, private val listener: DependencyListener) : EntityResolver2 {
        @Throws(SAXException::class, IOException::class)
        override fun getExternalSubset(name: String?, baseURI: String?): InputSource? {
            // External subsets are passed through without being reported as dependencies.
            return resolver.getExternalSubset(name, baseURI)
        }

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?): InputSource? {
            val result = resolver.resolveEntity(name, publicId, baseURI, systemId)
            // Only non-null results are reported; null tells the SAX parser to use its default
            // resolution, and nothing is recorded for it.
            result?.let { addDependency(it) }
            return result
        }

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource? {
            val result = resolver.resolveEntity(publicId, systemId)
            result?.let { addDependency(it) }
            return result
        }

        private fun addDependency(source: InputSource) {
            listener.addDependency(source.systemId)
        }
    }

    class CompositeSourceDependencyListener(private val sources: CompositeSource, private val sourceFactory: SourceFactory) :
        DependencyListener {
        override fun addDependency(systemId: String) {
            log.debug { "document ($sources) depends on SystemID ($systemId)" }

            // A SourceCreateException is rethrown as SAXException to fit the listener's declared
            // exceptions; it leaves the parser and parse turns it into a DocumentCreateException.
            val source: Source = try {
                sourceFactory.create(systemId)
            } catch (ex: SourceCreateException) {
                throw SAXException("Error loading ($systemId)", ex)
            }
            sources.add(source)
        }
    }

    override fun  loadDocument(systemId: String): SourceEntry {
        val source = getSource(systemId)
        val inputStream = getInputStream(source)
        // use closes the stream whether parse returns or throws, and the return inside the inline
        // lambda returns from loadDocument itself.
        inputStream.use { inputStreamLocal ->
            return parse(createInputSource(inputStreamLocal, systemId), createComposite(source))
        }
    }

    private fun parse(inputSource: InputSource, sources: CompositeSource): SourceEntry {
        val document: Document
        try {
            // The listener writes into the same sources instance that is stored in the returned
            // entry, so dependencies found during parsing become part of its change check.
            val listener = dependencyListener(sources)
            val parser = parser(listener)
            document = parser.parse(inputSource)
        } catch (ex: IOException) {
            throw DocumentCreateException("Error parsing Source ($sources)", ex)
        } catch (ex: SAXException) {
            throw DocumentCreateException("Error parsing Source ($sources)", ex)
        }
        return SourceEntry(sources, document)
    }

    fun dependencyListener(sources: CompositeSource): JAXPDocumentLoader.CompositeSourceDependencyListener {
        return CompositeSourceDependencyListener(sources, sourceFactory)
    }

    private fun getSource(systemId: String): Source {
        return try {
            // A null from the factory is treated the same as a creation failure, with the same
            // message but no cause.
            sourceFactory.create(systemId) ?: throw DocumentCreateException(
                "Unable to load Document from '$systemId'"
            )
        } catch (sce: SourceCreateException) {
            throw DocumentCreateException("Unable to load Document from '$systemId'", sce)
        }
    }

    private fun getInputStream(source: Source): InputStream {
        return try {
            source.inputStream
        } catch (ex: IOException) {
            throw DocumentCreateException("Error opening Source ($source)", ex)
        }
    }

    /**
     * The composite starts with only the root source; dependencies are appended as the parser
     * resolves them.
     */
    fun createComposite(source: Source) = CompositeSource().apply { add(source) }

    fun createInputSource(inputStream: InputStream, systemId: String): InputSource {
        val result = InputSource(inputStream)
        // Setting the system id gives the parser a base against which relative entity and XInclude
        // references are resolved.
        result.systemId = systemId
        return result
    }
}
