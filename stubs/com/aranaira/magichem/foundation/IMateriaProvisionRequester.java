// Stand-in for MagiChem's IMateriaProvisionRequester (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.foundation;

import com.aranaira.magichem.item.MateriaItem;
import java.util.Map;

public interface IMateriaProvisionRequester {
    boolean needsProvisioning();

    Map<MateriaItem, Integer> getProvisioningNeeds();

    void setProvisioningInProgress(MateriaItem materia);

    void cancelProvisioningInProgress(MateriaItem materia);
}
