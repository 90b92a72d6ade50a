package app.barcode;

import app.config.ConfigException;
import app.config.Configurer;
import app.config.Length;
import app.config.PropertyNode;

/**
 * A barcode bean set up from configuration: "module-width" and "height" (lengths such as
 * "0.5mm"), "quiet-zone" in modules and "human-readable" (false hides the text).
 */
public class ConfigurableBarcodeGenerator implements Configurer {

    private final AbstractBarcodeBean bean;

    public ConfigurableBarcodeGenerator(AbstractBarcodeBean bean) {
        this.bean = bean;
    }

    public AbstractBarcodeBean getBean() {
        return bean;
    }

    @Override
    public void configure(PropertyNode node) throws ConfigException {
        try {
            PropertyNode child = node.findChild("module-width", false);
            if (child != null) {
                bean.setModuleWidth(new Length(child.getValue(), "mm").toMillimetres());
            }
            child = node.findChild("height", false);
            if (child != null) {
                bean.setBarHeight(new Length(child.getValue(), "mm").toMillimetres());
            }
            child = node.findChild("quiet-zone", false);
            if (child != null) {
                bean.setQuietZone(child.getInt());
            }
            if (!node.getBooleanOr("human-readable", true)) {
                bean.setFontSize(0);
            }
        } catch (IllegalArgumentException e) {
            throw new ConfigException("Bad barcode setting: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            throw new ConfigException("Bad barcode setting: " + e.getMessage(), new IllegalArgumentException(e));
        }
    }
}
