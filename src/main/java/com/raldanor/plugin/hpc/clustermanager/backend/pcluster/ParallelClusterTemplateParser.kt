/*
 * Turns TemplateData whose "type" option names a ParallelCluster version into a
 * ParallelClusterTemplate. accept only checks a prefix, while parse requires an exact
 * TemplateVersion constant name. That constant reads the shared options and hands the raw "config"
 * text to its own parseConfig. Version 2 reads flat key = value lines and takes the region from
 * that config text, while version 3 loads YAML and takes the region from the template's "region"
 * option, passed in through an options map.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.common.model.TemplateData
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.util.Locale

object ParallelClusterTemplateParser: TemplateParser<ParallelClusterTemplate> {

  /**
   * This is a prefix test only, so "ParallelCluster4" is accepted here but rejected later by
   * parse.
   */
  override fun accept(data: TemplateData): Boolean =
    data.options["type"]?.startsWith("ParallelCluster") ?: false

  override fun parse(data: TemplateData): ParallelClusterTemplate {
    val version = data.options.requireParameter("type")
    // The check runs before valueOf, which would otherwise throw its own exception for an unknown
    // name.
    if (!TemplateVersion.values().map(TemplateVersion::name).contains(version))
      throw IllegalArgumentException("Unknown ParallelCluster version $version")

    return TemplateVersion.valueOf(version).parse(data)
  }

  enum class TemplateVersion {
    ParallelCluster2 {
      override fun parseConfig(config: String, options: Map<String, String>): ParallelClusterConfig {
        // Only "key = value" lines are taken into account
        val lineRegex = "^(\\w+)\\s*=\\s*(.*[^\\s])\\s*$".toRegex()
        // Indented lines and section headers fail the regex and are skipped. associate keeps the
        // last pair, so a repeated key keeps its final value.
        val params = config.lines()
          .filter { it.matches(lineRegex) }
          .associate {
            // The non-null assertion holds because only lines that matched the whole regex reach
            // this point.
            val (name, value) = lineRegex.find(it)!!.destructured
            name to value
          }

        val region: String = params.requireParameter("aws_region_name")
        val schedulerName: String = params.requireParameter("scheduler")
        val scheduler = when(schedulerName) {
          "slurm" -> Scheduler.SLURM
          "mock" -> Scheduler.UNKNOWN // backend pc_unknown: the plug-in's MockHpcBackend
          else -> throw Exception("Unknown scheduler <<$schedulerName>>")
        }
        // For example, "queue_settings = compute, gpu" yields [compute, gpu]. A missing key yields
        // no queues.
        val schedulerQueues: List<String> = params["queue_settings"]?.split("\\s*,\\s*".toRegex()) ?: emptyList()

        return ParallelClusterConfig(region, scheduler, schedulerQueues)
      }
    },
    ParallelCluster3 {
      override fun parseConfig(config: String, options: Map<String, String>): ParallelClusterConfig {
        // The cast requires the top level of the YAML document to be a mapping.
        val params: HashMap<String, Any> = Yaml(SafeConstructor(LoaderOptions())).load<Any>(config) as HashMap<String, Any>
        val schedulingConfig = params.requireAnyParameter("Scheduling") as Map<String, String>
        val schedulerName: String = schedulingConfig.requireParameter("Scheduler")

        // The region comes from the options map that parse fills, not from the YAML.
        val region: String = options.requireParameter("aws_region_name")

        val schedulerAndQueues = when(schedulerName) {
          "slurm" -> {
            val scheduler = Scheduler.SLURM
            // This capitalises the first letter, so "slurm" becomes the key "SlurmQueues".
            val schedulerKey = schedulerName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + "Queues"
            val queues = schedulingConfig.requireAnyParameter(schedulerKey) as ArrayList<Map<String, String>>

            // Queue names are read from each entry's Name key, in file order.
            scheduler to (queues.map { it["Name"] } as List<String>)
          }
          else -> throw Exception("Unknown scheduler <<$schedulerName>>")
        }

        return ParallelClusterConfig(region, schedulerAndQueues.first, schedulerAndQueues.second)
      }
    };

    /**
     * The default empty map suits version 2, which ignores options.
     */
    abstract fun parseConfig(config: String, options: Map<String, String> = emptyMap()): ParallelClusterConfig

    fun parse(data: TemplateData): ParallelClusterTemplate {
      val rawConfig = data.options.requireParameter("config")
      // Only version 3 needs the "region" option, because version 2 reads its region from the
      // config text.
      val options = if (this == ParallelCluster3) mapOf(
        "aws_region_name" to data.options.requireParameter("region"),
      ) else emptyMap()

      // parseConfig is evaluated last, after all the other options have been required.
      return ParallelClusterTemplate(
        data.id,
        data.name,
        data.options.requireParameter("profileName"),
        data.options.requireParameter("bucketArn"),
        rawConfig,
        data.options.requireParameter("ssmRoleArn"),
        data.options.requireParameter("s3RoleArn"),
        data.options.requireParameter("pclusterRoleArn"),
        parseConfig(rawConfig, options),
      )
    }
  }
}
