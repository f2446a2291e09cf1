# Puts the AARs' classes on the class paths and packages the resources with aapt 1 (BUILD-NOTES.md).
set -euo pipefail
t=$PWD/target
rm -rf $t/aarx $t/gen
mkdir -p $t/aarx/main $t/aarx/test $t/gen $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        x=$t/aarx/$scope/$(basename $aar .aar)
        unzip -qo $aar -d $x
        for jar in $x/classes.jar $x/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out; done
        if [ $scope = main ] && [ -d $x/res ]; then
            # aapt 1 knows neither <id> nor android:lStar (API 31).
            find $x/res -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
            res+=(-S $x/res)
        fi
        if [ $scope = main ] && [ -s $x/R.txt ]; then pkgs+=($(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2)); fi
    done
done
# The packaged copy drops android:dataExtractionRules, which aapt 1 (API 29) does not know.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
    --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/resources.ap_
# The hand-written R.java is compiled instead of the generated one; their ids must agree.
ids() { tr -d ' \n' < $1 | grep -oE 'class[a-z]+|int[A-Za-z_]+=0x[0-9a-f]+' | awk '/^class/{c=substr($0, 6); next} {print c "." substr($0, 4)}' | sort; }
missing=$(comm -23 <(ids src/main/java/ink/sandu/rili/R.java) <(ids $t/gen/ink/sandu/rili/R.java))
[ -z "$missing" ] || { echo "R.java ids differ from aapt's: $missing"; exit 1; }
rm $t/gen/ink/sandu/rili/R.java
echo "android_resource_apk=$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
