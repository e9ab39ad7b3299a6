/*
 * Defines the Findbugs analyzer as one DockerTool singleton, limited to Java and given its image
 * name, identifiers and reference pages.
 */
package com.draletra.plugins.results.docker.java.findbugs

import com.draletra.plugins.api.languages.{Language, Languages}
import com.draletra.plugins.results.traits.DockerTool

/**
 * The positional arguments are read in DockerTool's constructor order. The named ones set
 * needsCompilation to true and give three XML config file names.
 */
object Findbugs extends DockerTool("draletra/draletra-findbugs",
                                   true,
                                   Set[Language](Languages.Java),
                                   "Findbugs",
                                   "findbugs",
                                   "b965298a-84b5-4fc2-ba45-c864a61b08d7",
                                   "http://findbugs.sourceforge.net/bugDescriptions.html",
                                   "https://git.example/tools/findbugs-tool",
                                   needsCompilation = true,
                                   configFilename = Seq("findbugs.xml", "findbugs-includes.xml", "findbugs-excludes.xml"))
