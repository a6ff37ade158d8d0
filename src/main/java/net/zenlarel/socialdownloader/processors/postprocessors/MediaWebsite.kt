/*
 * Lets a handler name the hosts it serves and add data to an OptionData.
 */
package net.zenlarel.socialdownloader.processors.postprocessors

import net.zenlarel.socialdownloader.data.OptionData

interface MediaWebsite {

    fun getSupportedHosts(): Array<String>
    fun populateOptionData(optionData: OptionData)

}
