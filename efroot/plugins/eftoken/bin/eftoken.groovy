// Run before each token scriptlet: the settings the eftoken authority reads (conf/eftoken.efconf), and its token folder.
raldanor.loadPluginConf('eftoken', com.raldanor.common.strategy.scriptlet.ScriptletEnvironment.LoadMode.OVERWRITE)
new File(raldanor.expand('${EF_DATA_ROOT}/plugins/eftoken/tokens')).mkdirs()
