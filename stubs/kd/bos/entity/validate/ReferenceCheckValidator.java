/*
 * Stand-in for the business platform's reference check on delete: a row that another entity refers to cannot be
 * deleted, unless that entity is named in the option "ignorerefentityids" (comma separated). A version row's link to
 * its row (field "bo") belongs to the row and does not count. Runs for entities whose metadata sets "refcheck".
 */
package kd.bos.entity.validate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

public class ReferenceCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> ignored = Arrays.asList(getOption().getVariableValue("ignorerefentityids", "").split(","));
        for (MainEntityType other : EntityMetadataCache.getAll()) {
            if (ignored.contains(other.getName())) {
                continue;
            }
            for (EntityType type : other.getAllEntities().values()) {
                for (EntityType.Field field : type.getFields().values()) {
                    if (field.isRef() && !"bo".equals(field.name) && getEntityKey().equalsIgnoreCase(field.refEntity)) {
                        check(other, type, field);
                    }
                }
            }
        }
    }

    private void check(MainEntityType other, EntityType type, EntityType.Field field) {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!StandInDatabase.query("SELECT 1 FROM " + type.getTable() + " WHERE " + field.column + " = ? LIMIT 1",
                dataEntity.getBillPkId()).isEmpty()) {
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("数据已被“{0}”引用，不能删除。", "ReferenceCheck_0",
                    "standin"), other.getDisplayName().toString()));
            }
        }
    }
}
