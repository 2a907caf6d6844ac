// Run before each themes scriptlet: on first use, copies the defaults shipped here to the themes data of the
// plug-in named by the "plugin" option (data/) and to the themes list of EF_THEME (conf/<EF_THEME>/themes.xml).
import org.apache.commons.io.FileUtils

def env = raldanor.environment
def shipped = new File(env.EF_ROOT, 'plugins/themes')
def data = new File(env.EF_DATA_ROOT, "plugins/${env.plugin}/themes")
if (env.plugin && !data.exists()) {
    FileUtils.copyDirectory(new File(shipped, 'data'), data)
    new File(data, 'images').mkdirs()
}
def themes = new File(env.EF_CONF_ROOT, "plugins/themes/${env.EF_THEME}/themes.xml")
if (env.EF_THEME && !themes.exists()) {
    FileUtils.copyFile(new File(shipped, "conf/${env.EF_THEME}/themes.xml"), themes)
}
