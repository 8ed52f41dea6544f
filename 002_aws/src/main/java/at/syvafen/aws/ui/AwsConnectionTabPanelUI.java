/*
 * Connections tab titled "AWS", with the AWS descriptor panel on its right side.
 */
package at.syvafen.aws.ui;

import at.syvafen.common.ui.ConnectionTabPanelUI;

/**
 * Layout of the "AWS" connections tab.
 */
class AwsConnectionTabPanelUI extends ConnectionTabPanelUI<AwsConnectionDescriptorPanel> {
    AwsConnectionTabPanelUI(AwsConnectionDescriptorPanel connectionDescriptorPanel) {
        super("AWS", connectionDescriptorPanel);
    }
}
