/*
 * Replacement of the SWC base library's validator base: a platform validator that the application's validators
 * extend; it adds no checks of its own, so subclasses calling super.validate() get the platform's behaviour.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        // the base library's own validator checks nothing beyond what the subclasses check
    }
}
