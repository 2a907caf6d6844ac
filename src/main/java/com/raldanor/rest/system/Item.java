/*
 * Turns a DOM listing element into JSON-ready Item objects, one per fm:item element, and copies
 * the listing's path and vroot onto each. Items of type file get a byte Size and a download URL
 * built from the current request's download endpoint. Every other type gets the shared folder size
 * and an empty URL. asList reads the request from ContextUtils, so it must run while that context
 * holds a request.
 */
package com.raldanor.rest.system;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.server.utils.ServerUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("squid:S1948")
public class Item {

    @JsonProperty("path")
    private String path;

    @JsonProperty("vroot")
    private String vroot;

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("modified")
    private String modified;

    @JsonProperty("url")
    private String url;

    @JsonProperty("size")
    private Size size;

    /**
     * Returns an empty list when no fm:item elements exist; getElementsByTagName searches all
     * descendants, not only direct children.
     */
    public static List<Item> asList(final @NonNull String spooler, final @NonNull Element itemsList) {
        final List<Item> items = new ArrayList<>();

        final NodeList itemNodeList = itemsList.getElementsByTagName("fm:item");
        final String path = itemsList.getAttribute("path");

        for (int i = 0; i < itemNodeList.getLength(); i++) {
            final Element itemElement = (Element) itemNodeList.item(i);
            final Item item = new Item();

            item.path = path;
            item.vroot = itemsList.getAttribute("vroot");
            item.name = itemElement.getAttribute("name");
            item.type = itemElement.getAttribute("type");
            item.modified = itemElement.getAttribute("modified");

            // Only the exact string file counts; a missing type attribute reads as an empty string
            // and falls to the folder branch.
            if ("file".equals(item.getType())) {
                // Long.parseLong throws NumberFormatException on a missing or non-numeric size,
                // which aborts the whole list.
                item.size = new Size(Long.parseLong(itemElement.getAttribute("size")), "bytes");
                // vroot and path are joined with no separator. For example, vroot docs, path /a
                // and name r.txt give file=%2Fdocs%2Fa%2Fr.txt, because URLEncoder also encodes
                // the slashes.
                item.url = String.format(
                        "%s?file=%s&_spooler=%s&_size=%d&_plugin=fm",
                        ServerUtils.getDownloadUrl(ContextUtils.getContext().getRequest()),
                        URLEncoder.encode("/" + item.vroot + path + "/" + item.name, StandardCharsets.UTF_8),
                        URLEncoder.encode(spooler, StandardCharsets.UTF_8),
                        item.size.getValue()
                );
            } else {
                // FOLDER_SIZE is one shared instance, so changing a folder's size through its
                // setters changes it for every folder.
                item.size = Size.FOLDER_SIZE;
                item.url = "";
            }
            items.add(item);
        }
        return items;
    }

    @JsonProperty("path")
    public void setPath(final String path) {
        this.path = path;
    }

    @JsonProperty("vroot")
    public void setVroot(final String vroot) {
        this.vroot = vroot;
    }

    @JsonProperty("name")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("type")
    public void setType(final String type) {
        this.type = type;
    }

    @JsonProperty("modified")
    public void setModified(final String modified) {
        this.modified = modified;
    }

    @JsonProperty("url")
    public void setUrl(final String url) {
        this.url = url;
    }

    @JsonProperty("size")
    public void setSize(final Size size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getVroot() {
        return vroot;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getModified() {
        return modified;
    }

    public String getUrl() {
        return url;
    }

    public Size getSize() {
        return size;
    }
}
