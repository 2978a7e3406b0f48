/*
 * Offers ten buttons, each opening a KuesionerFragment dialog for the same id_an with a phase key
 * from "fase1" to "fase10". Dialogs are shown through the supplied manager. The fragment loads and
 * stores no data itself. It only routes each button to its questionnaire.
 */
package com.velnovan.gentop.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velnovan.gentop.R
import com.velnovan.gentop.helper.showDialogFragment

/**
 * id_an is passed unchanged to every questionnaire, and manager is the FragmentManager that hosts
 * those dialogs.
 */
class PerkembanganFragment(
    private val id_an: String?,
    private val manager: FragmentManager
) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_perkembangan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each button id is paired with the phase string of the same number, for example btn_fase3
        // opens "fase3". A new phase needs both a button in fragment_perkembangan and a matching
        // listener here.
        view.findViewById<Button>(R.id.btn_fase1).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase1"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase2).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase2"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase3).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase3"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase4).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase4"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase5).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase5"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase6).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase6"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase7).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase7"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase8).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase8"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase9).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase9"), manager)
        }
        view.findViewById<Button>(R.id.btn_fase10).setOnClickListener {
            showDialogFragment(KuesionerFragment(id_an, "fase10"), manager)
        }
    }

}
