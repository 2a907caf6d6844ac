package com.raldanor.xml

import com.raldanor.util.StringExpander

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern

import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.stream.StreamSource

import mu.KotlinLogging

private val log = KotlinLogging.logger {}

/**
 * Resolves and expands URIs ensuring that those URIs are valid.
 */
class ExpandResolver(efRoot: String,
                     efDataRoot: String,
                     val stringExpander: StringExpander) : URIResolver {

    private val pathValidator = PathValidator(efRoot, efDataRoot)
    private val externalUrlGreylist = ExternalUrlGreylist()
    private val pathComposer = PathComposer()
    private val urlHelper = UrlHelper()

    /**
     * A null href returns null, which tells the processor to resolve the href itself. A greylisted
     * or rejected href still yields a StreamSource, but its systemId is null.
     */
    @Throws(TransformerException::class)
    override fun resolve(href: String?, base: String?): Source? {

        return href?.let {

            // A null or empty base falls back to the root
            val effectiveBase = if (base.isNullOrEmpty()) "/" else base
            // Expansion runs before classification, so expanded placeholders decide whether the
            // href counts as a protocol URL, an absolute path or a relative path.
            val expandedHref = stringExpander.expandNotNull(it)

            if (href != expandedHref)
                log.debug { "href expanded to ($expandedHref)" }

            // A malformed base or href surfaces here as a TransformerException raised while the
            // context is built.
            val systemId = systemId(effectiveBase, expandedHref)

            // The resource is not opened here, only its systemID is handed over
            StreamSource(systemId)
        }
    }

    /**
     * Context information about the stylsheet/xml in transformation process
     * @param base base address or an stylesheet or xml file
     * @param href address or generic resource inside the stylesheet/xml
     */
    data class LocationContext(
            val pathValidator: PathValidator,
            val pathComposer: PathComposer,
            val externalUrlGreylist: ExternalUrlGreylist,
            val urlHelper: UrlHelper,
            val base: String,
            val href: String
    ) {
        val baseURL: UrlWrapper = urlHelper.wrapper(base)

        /**
         * Return the right object describing the URL or
         * resource kind of address contained inside the href
         *
         * @return a derived instance of [Location] if href can be resolved,
         * null if the href should be ignored (i.e. http://java.sun.com references)
         */
        fun location() = when {
            // EMPTY HREF: ONLY THE BASE IS USED
            href.isEmpty() ->
                Location.UrlLocation.NoHref(this)

            // HREF EXPLICITLY DESCRIBES A URL
            // SO IGNORE BASE REGARDLESS OF ITS PROTOCOL
            href.hasProtocol() ->
                when {
                    // Greylisted hrefs yield no location, so resolution produces no systemId.
                    externalUrlGreylist.contains(href) -> null
                    else -> Location.UrlLocation.HrefWithProtocol(this)
                }

            // HREF INDICATES AN ABSOLUTE PATH INSIDE THE FILE-SYSTEM
            // AGAIN BASE IS IGNORED IN THIS CASE
            href.isAbsolutePath() ->
                Location.UrlLocation.HrefWithAbsolutePath(this)

            // BASE IS A REFERENCE TO THE FILE-SYSTEM AND
            // BASE IS SUPPOSED TO HOLD A STARTING FOLDER FROM
            // WHICH HREF SHOULD BE APPENDED TO
            baseURL.hasProtocol("file") ->
                Location.BaseUrlWithFileProtocol(this)

            else ->
                Location.UrlLocation.BaseUrlWithNoFileProtocol(this)
        }

        private fun String.hasProtocol() = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:[A-Za-z0-9/]").matcher(this).find()

        private fun String.isAbsolutePath() = this.startsWith("/")
    }

    /**
     * Location instances represent the final address of
     * a resource, this is a URL in some form
     */
    sealed class Location(val context: LocationContext) {
        abstract fun validate(): Boolean
        abstract fun systemID(): String?

        class BaseUrlWithFileProtocol(context: LocationContext) : Location(context) {
            // Computed once at construction: the href is joined to the directory of the base file.
            val path = context.pathComposer.getPath(context.href, context.base)
            override fun validate() =
                context.pathValidator.validate(path).also {
                    if (!it) log.warn {
                        "File-system resource, base (${context.base}) href (${context.href}), is not allowed"
                    }
                }

            // For example, path "/ef/WEBAPP/a.xml" gives "file:/ef/WEBAPP/a.xml".
            override fun systemID() = "file:$path".also {
                log.debug { "href is relative file ($path), systemID ($it)" }
            }
        }

        sealed class UrlLocation(val url: UrlWrapper, context: LocationContext) : Location(context) {
            override fun validate() =
                url.validateLocation(context.pathValidator).also {
                    if (!it) log.warn {
                        "Resource, base (${context.base}) href (${context.href}) url ($url), is not allowed"
                    }
                }

            /**
             * Validation uses the joined URL. Because only file, sdftree and jndi pass the
             * protocol check, a non-greylisted http href is rejected. The systemID is the href
             * exactly as written.
             */
            class HrefWithProtocol(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {
                override fun systemID() = context.href
            }

            class NoHref(context: LocationContext) : UrlLocation(context.baseURL, context) {
                override fun systemID() = url.toExternalForm()
            }

            /**
             * The href is resolved relative to the base by java.net.URL rules. The protocol check
             * then decides whether that base kind is accepted.
             */
            class BaseUrlWithNoFileProtocol(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {
                override fun systemID() = url.toExternalForm().also {
                    log.debug { "href is relative URL ($url), systemID ($it)" }
                }
            }

            /**
             * Validation runs on the href joined to the base, so a non-file base fails the
             * protocol check. The systemID always uses the href as a file path.
             */
            class HrefWithAbsolutePath(context: LocationContext) : UrlLocation(context.baseURL.append(context.href), context) {
                override fun systemID() = "file:${context.href}".also {
                    log.debug { "href is absolute on UNIX, systemID ($it)" }
                }
            }
        }
    }

    /**
     * Gets a system ID from given [base] and [href]
     */
    @Throws(TransformerException::class)
    private fun systemId(base: String, href: String) =
        locationContext(base, href).location()?.let {
            // Invalid locations produce a null systemId.
            if (it.validate()) it.systemID() else null
        }.also {
            log.debug { "returning systemID ($it)" }
        }

    /**
     * Build a [LocationContext] with some configurations
     */
    private fun locationContext(base: String, href: String) =
        LocationContext(pathValidator(), pathComposer(), externalUrlGreylist(), urlHelper(), base, href)

    private fun externalUrlGreylist() = externalUrlGreylist

    private fun pathComposer() = pathComposer

    private fun pathValidator() = pathValidator

    private fun urlHelper() = urlHelper

    class ExternalUrlGreylist(private val greylist: List<String> = listOf(
            "http://java.sun.com/"
    )) {
        /**
         * Prefix match. Each matching entry logs once.
         */
        fun contains(url: String): Boolean =
            greylist.filter { url.startsWith(it) }.also {
                it.forEach { log.info { "HTTP external resource with url $url discarded" } }
            }.isNotEmpty()
    }

    class PathValidator(private val efRootPath: Path,
                        private val efRootWebPath: Path,
                        private val efRootLibPath: Path,
                        private val efRootPluginsPath: Path,
                        private val efRootDataPath: Path) {

        /**
         * For efRoot "/ef" the allowed roots are "/ef/WEBAPP", "/ef/lib" and "/ef/plugins", plus
         * efDataRoot.
         */
        constructor(efRoot: String, efDataRoot: String) : this(
                Paths.get(efRoot),
                Paths.get("$efRoot/WEBAPP/"),
                Paths.get("$efRoot/lib/"),
                Paths.get("$efRoot/plugins/"),
                Paths.get(efDataRoot)
        )


        fun validate(stringPath: String?) =
            when {
                stringPath == null || stringPath.isBlank() -> false
                else -> {
                    try {
                        // toRealPath requires the file to exist, and a missing file ends in the
                        // IOException branch. It also removes "..", so "/ef/WEBAPP/../x" cannot
                        // pass on its prefix. Symbolic links are not resolved, so a link is judged
                        // by where it sits.
                        getPath(stringPath).toRealPath(LinkOption.NOFOLLOW_LINKS).run {
                            // Path.startsWith compares whole name elements, so "/ef/libx" does not
                            // fall under "/ef/lib".
                            when {
                                // data directory
                                this.startsWith(efRootDataPath) ->
                                    true

                                // WEBAPP configurations
                                this.startsWith(efRootWebPath) ->
                                    true

                                // Jars used from the services
                                this.startsWith(efRootLibPath) ->
                                    true

                                // Plugin resources are allowed, except those inside
                                // the conf directory of a plugin
                                this.startsWith(efRootPluginsPath) -> {
                                    // This is the index of the name just below a plugin's own
                                    // directory. For efRoot "/ef" the index is 3.
                                    // "/ef/plugins/p1/conf/x.xml" is rejected because index 3 is
                                    // "conf". "/ef/plugins/p1" is also rejected, because it has
                                    // only 3 names.
                                    val confIndex = efRootPath.nameCount + 2
                                    confIndex < this.nameCount && "conf" != getName(confIndex).toString()
                                }

                                // fallback
                                else -> false
                            }
                        }
                    } catch (e: IOException) {
                        log.warn { "Cannot locate path ($stringPath)" }
                        false
                    }
                }
            }

        private fun getPath(stringPath: String) = Paths.get(stringPath)
    }

    class UrlHelper {
        /**
         * Converts a base into an URL by prepending a protocol
         * when base does not have already one
         */
        fun normalize(base: String) = if (hasProtocol(base)) base else prependProtocol(base)

        private fun prependProtocol(base: String) =
                when {
                    // base does not have a protocol -> assume it is an absolute path
                    base.startsWith('/') -> "file"

                    // base does not have a protocol -> add default http
                    else -> HTTP_PROTOCOL
                }.run {
                    "$this://$base"
                }

        /**
         * Any colon counts here, which is looser than the href pattern.
         */
        private fun hasProtocol(base: String) = base.contains(":")

        /**
         * Checks if given [protocol] is allowed or not
         */
        fun isProtocolAllowed(protocol: String?): Boolean {
            // The comparison ignores case, so "FILE" is accepted. Null is never allowed.
            return when {
                protocol == null -> false
                else -> listOf(FILE_PROTOCOL, SDFTREE_PROTOCOL, JNDI_PROTOCOL)
                        .map { it.lowercase() }
                        .contains(protocol.lowercase())
            }
        }

        @Throws(TransformerException::class)
        fun url(context: URL? = null, spec: String): URL {
            return try {
                // With a null context, spec must be an absolute URL.
                URL(context, spec)
            } catch (ex: MalformedURLException) {
                val base = context?.let {
                    "with base $it and "
                }
                // The failure is rethrown as TransformerException so that the processor receives
                // it.
                throw TransformerException("Malformed URL $base href $spec}", ex)
            }
        }

        fun wrapper(url: URL) = UrlWrapper(url)

        @Throws(TransformerException::class)
        fun wrapper(url: URL, spec: String) =
            wrapper(url(url, spec))

        @Throws(TransformerException::class)
        fun wrapper(url: String) =
            wrapper(url(spec = normalize(url)))
    }

    class UrlWrapper(private val url: URL) {
        private val urlHelper = UrlHelper()

        @Throws(URISyntaxException::class)
        fun absolutePath(): String =
            url.toURI().path.let {
                // URI.path decodes escapes, so "file:/a%20b" is checked as "/a b".
                file(it).absolutePath
            }

        fun validateLocation(pathValidator: PathValidator): Boolean =
            when {
                // The protocol is checked before the path, so disallowed URLs never reach the file
                // system.
                !urlHelper().isProtocolAllowed(url.protocol) -> false
                else ->
                    try {
                        pathValidator.validate(absolutePath())
                    } catch (ex: URISyntaxException) {
                        log.warn { "Cannot convert URL ($url) to URI: ${ex.message}" }
                        false
                    }
            }

        fun toExternalForm(): String? = url.toExternalForm()

        /**
         * The href is resolved relative to this URL, so an absolute href replaces it entirely.
         */
        fun append(href: String) = urlHelper().wrapper(url, href)

        fun hasProtocol(protocol: String) = protocol.equals(url.protocol, ignoreCase = true)

        private fun file(path: String) = File(path)

        private fun urlHelper() = urlHelper

        override fun toString(): String {
            return url.toString()
        }
    }

    class PathComposer {
        /**
         * For base "file:/ef/WEBAPP/x.xsl" and href "../lib/a.xml" the result is
         * "/ef/WEBAPP/../lib/a.xml". PathValidator later removes the "..". A relative base is made
         * absolute against the working directory.
         */
        fun getPath(href: String, base: String): String =
                file(base.removePrefix("file:"))
                        .absoluteFile.let {
                            log.debug {
                                "base (${it.absolutePath}) after absolutization"
                            }
                            // A base that does not exist also counts as a file here, so its parent
                            // directory is used.
                            if (!it.isDirectory)
                                "${it.absolutePath.substringBeforeLast(File.separator)}${File.separator}".also {
                                    log.debug { "base ($it) after calculating basedir" }
                                }
                            else
                                it.absolutePath
                        }
                        .let {
                            file(it, href).absolutePath.also {
                                log.debug { "real File ($it)" }
                            }
                        }

        private fun file(path: String) = File(path)
        private fun file(base: String, href: String) = File(base, href)
    }

    /**
     * Protocol names are compared without regard to case.
     */
    companion object {
        private const val HTTP_PROTOCOL = "http"
        private const val FILE_PROTOCOL = "file"
        private const val JNDI_PROTOCOL = "jndi"
        private const val SDFTREE_PROTOCOL = "sdftree"
    }
}
