/**
 * The grid service actions of the HPC plug-in. Their XML output uses the prefixes the portal reads: ef (its ACL
 * and action tags) and grid (the grid lists the REST API parses by name).
 */
@XmlSchema(xmlns = {
        @XmlNs(prefix = "ef", namespaceURI = "http://www.raldanor.com/2000/RaldaNor"),
        @XmlNs(prefix = "grid", namespaceURI = "http://www.raldanor.com/2000/GRID"),
        @XmlNs(prefix = "efactions", namespaceURI = "http://www.raldanor.com/2009/efactions") })
package com.raldanor.plugin.hpc.service.actions;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
